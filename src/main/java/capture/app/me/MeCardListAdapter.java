/*
 * Extends the card list with a profile header at position 0 and shifts every card section down by
 * one. Position 0 maps to TYPE_PROFILE and position n to section n-1 for ids, view types and
 * binding alike. The Delegate adds the profile callbacks HeaderProfileHolder needs, and the
 * adapter keeps its latest header holder so callers can read where the name label ends.
 */
package capture.app.me;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.cards.CardListAdapter;
import capture.app.cards.CardSectionAdapter;
import capture.app.cards.CardSectionHolder;
import capture.lib.platform.AppSettingsService;
import capture.lib.state.derived.cards.CardSection;
import capture.lib.views.cards.CardListBinder;
import capture.lib.views.me.ProfileBinder;
import capture.lib.views.me.ProfileView;

public class MeCardListAdapter extends CardListAdapter {

	public interface Delegate extends CardListAdapter.Delegate {
		void updateProfileName(String name);
		void letUserSelectProfilePhoto();
		ProfileBinder createProfileBinder(ProfileView view);
	}

	/**
	 * The two view types are 1000 and 1001; getItemViewType returns only these.
	 */
	private static final int TYPE_PROFILE = 1000;
	private static final int TYPE_CARD_SECTION = TYPE_PROFILE + 1;

	private final MeCardListAdapter.Delegate delegate;
	/**
	 * Most recent header holder; getNameLabelBottom reads from it.
	 */
	private HeaderProfileHolder profileHolder;
	private final CardListBinder binder;
	private final RecyclerView recyclerView;
	private final AppSettingsService appSettingsService;

	public MeCardListAdapter(
			LayoutInflater inflater,
			CardListBinder binder,
			Delegate delegate,
			RecyclerView recyclerView)
	{
		super(inflater, binder, delegate, recyclerView);
		this.binder = binder;
		this.delegate = delegate;
		this.recyclerView = recyclerView;
		this.appSettingsService = App.getServiceProvider(recyclerView.getContext()).getAppSettingsService();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if(viewType == TYPE_CARD_SECTION) {

			// Each section holder gets its own CardSectionAdapter sharing the list's binder.
			CardSectionAdapter adapter = new CardSectionAdapter(inflater, binder);
			return new CardSectionHolder(inflater, parent, adapter);

		} else {

			/*
			 * The profile holder is reused, but its view may still be attached from a
			 * previous call to onCreateViewHolder for TYPE_PROFILE. In that case it has
			 * a parent and a new holder is created.
			 */
			if (profileHolder == null || profileHolder.itemView.getParent() != null)
				profileHolder = new HeaderProfileHolder(this, delegate, recyclerView);

			// May return the same holder instance as an earlier call.
			return profileHolder;
		}

	}

	/**
	 * Returns 0 before any header holder exists; otherwise the label's bottom edge relative to its
	 * parent.
	 */
	@SuppressWarnings("ConstantConditions")
	public int getNameLabelBottom()
	{
		if (profileHolder != null)
			return profileHolder.itemView.findViewById(R.id.me_username).getBottom();
		else
			return 0;
	}

	@Override
	public int getItemCount()
	{
		// One extra item for the header, e.g. 3 sections give 4 items.
		return super.getItemCount() + 1;
	}

	@Override
	public long getItemId(int position)
	{
		// The header always has id 0; position 2 takes the id of sections.get(1).
		if (position == 0)
			return 0;
		else
			return sections.get(position - 1).getId();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{

		int type = getItemViewType(position);
		// The header is not bound here; its content comes from its ProfileBinder.
		if(type == TYPE_CARD_SECTION) {
			 
			CardSection section = sections.get(position - 1);
			CardSectionHolder cardSectionHolder = (CardSectionHolder) holder;

			bindCardSectionHolder(cardSectionHolder, section);
			maybeAnimateUnseenMemoryCards(section, cardSectionHolder);
		}

	}

	private void maybeAnimateUnseenMemoryCards(CardSection section, CardSectionHolder cardSectionHolder)
	{
		// Animates only the instants section, and only when the binder asks for the unseen memory
		// animation.
		if (section.isInstantsSection() && binder.shouldShowUnseenMemoryAnimation())
			cardSectionHolder.maybeAnimateUnreadCards();
	}

	@Override
	public int getItemViewType(int position) {

		if(position == 0)
			return TYPE_PROFILE;

		return TYPE_CARD_SECTION;

	}

}
