/*
 * Shows a card feed of updates, either as a tab or inside UpdatesActivity, by connecting binders
 * from the app's service provider to a CardList and its adapter. The UpdatesBinder is made in
 * onCreate and the CardListBinder in onViewCreated, so the updates binder already exists when the
 * view reports which entry point was used. Both binders listen only between onResume and onPause.
 * Tab switches change only the card list's visibility and leave the listeners alone. Sections
 * reported to setCardSections go straight to the adapter.
 */
package capture.app.updates;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.TabFragment;
import capture.app.cards.CardList;
import capture.app.cards.CardListAdapter;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.util.SnackbarDelegate;
import capture.app.util.ViewUtil;
import capture.lib.state.derived.cards.CardSection;
import capture.lib.views.cards.CardListBinder;
import capture.lib.views.updates.UpdatesBinder;
import capture.lib.views.updates.UpdatesView;

import java.util.List;

public class UpdatesFragment extends TabFragment implements UpdatesView, CardListAdapter.Delegate {

  private CardList cardList;

  private UpdatesBinder updatesBinder;
  private CardListBinder cardListBinder;
  private ServiceProviderImpl serviceProvider;
  private CardListAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    serviceProvider = App.getServiceProvider(getContext());
    updatesBinder = serviceProvider.createUpdatesBinder(this);
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    return inflater.inflate(R.layout.fragment_updates, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    RecyclerView recyclerView = view.findViewById(R.id.card_recycler);
    FrameLayout upButton = view.findViewById(R.id.toolbar_button_up);
    FragmentActivity activity = getActivity();
    if (activity != null) {
      upButton.setOnClickListener(v -> activity.onNavigateUp());
      // The host is matched by simple class name. Only inside UpdatesActivity is the up button
      // shown and the open reported as coming from the toolbar; any other host counts as a tab.
      boolean openedFromUpdatesFeed =
          activity.getClass().getSimpleName().equals(UpdatesActivity.class.getSimpleName());
      ViewUtil.setVisible(upButton, openedFromUpdatesFeed);
      if (openedFromUpdatesFeed) {
        updatesBinder.openFromToolbar();
      } else {
        updatesBinder.openFromTab();
      }
    }
    // The layout root must be a CoordinatorLayout or this cast throws. It hosts both the card list
    // and the snackbars, which are given the tab height dimension.
    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) view;
    cardList = new CardList(requireActivity(), coordinatorLayout);
    cardListBinder =
        serviceProvider.createCardListBinder(
            cardList, new SnackbarDelegate(coordinatorLayout, R.dimen.tab_height));
    adapter = new CardListAdapter(LayoutInflater.from(getContext()), cardListBinder, this, recyclerView);

    recyclerView.setAdapter(adapter);
    cardList.setHost(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    updatesBinder.startListeningForUpdates();
    cardListBinder.startListeningForUpdates();
    // onVisible runs here and in onNavigatedTo, so the list is marked visible both when the
    // fragment resumes and when its tab is selected.
    cardList.onVisible();
  }

  @Override
  public void onNavigatedTo() {
    cardList.onVisible();
  }

  @Override
  public void onPause() {
    super.onPause();
    updatesBinder.stopListeningForUpdates();
    cardListBinder.stopListeningForUpdates();
    cardList.onHidden();
  }

  @Override
  public void onNavigatedFrom() {
    cardList.onHidden();
  }

  @Override
  protected void scrollToTop() {
    cardList.scrollToTop();
  }

  @Override
  public void setModal(String modalId) {}

  @Override
  public void setScrollTargetId(long targetId) {
    // The target id is stored on the card list binder as pending rather than scrolled to at once.
    cardListBinder.setPendingScrollTargetId(targetId);
  }

  @Override
  public void setCardSections(List<CardSection> sections) {
    adapter.setSections(sections);
  }
}
