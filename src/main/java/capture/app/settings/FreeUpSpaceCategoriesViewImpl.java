/*
 * Builds the category screen for freeing space: a list of cleanup categories with one radio button
 * per row, plus overlays for finding items, learn more, deletion progress, success and errors.
 * Every click is forwarded to a binder obtained from the service provider, and the binder drives
 * the screen back through the FreeUpSpaceCategoriesView setters. The binder listens for updates
 * only while the view is attached to a window. For the same span a back-press listener is pushed
 * on the activity, so back closes the learn-more or success overlay first. Each deletion progress
 * update can also advance an animated ellipsis on the deletion title.
 */
package capture.app.settings;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import capture.app.App;
import capture.app.R;
import capture.app.util.NavigationUtil;
import capture.app.util.OnBackPressedListenable;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.util.TimeUtil;
import capture.lib.views.settings.FreeUpSpaceCategoriesBinder;
import capture.lib.views.settings.FreeUpSpaceCategoriesView;

import java.util.ArrayList;
import java.util.List;

/**
 * View for the free-up-space category screen.
 *
 * Besides the category list it hosts the overlays for finding items,
 * learn more, deletion progress, success and error.
 */
class FreeUpSpaceCategoriesViewImpl extends FrameLayout implements FreeUpSpaceCategoriesView {
    /**
     * Created in init with this view as its target; it receives every click and is started and
     * stopped with window attach and detach.
     */
    private FreeUpSpaceCategoriesBinder binder;

    private TextView titleBar;
    private AdapterImpl adapter;
    private Button continueButton;
    /**
     * Cached from the context in init and cast to OnBackPressedListenable on attach and detach, so
     * the hosting activity must implement that interface as well.
     */
    private FragmentActivity activity;
    // Find items
    private View findingItemsOverlay;
    private TextView findingItemsText;
    private ProgressBar findingItemsProgressBar;
    // Learn more
    private View learnMoreOverlay;
    // Deletion
    private View deletionOverlay;
    private TextView deletionTitleEllipsis;
    private ProgressBar deletionProgressBar;
    // Success
    private View successOverlay;
    private TextView successSumSize;
    // Error
    private View errorOverlay;

    public FreeUpSpaceCategoriesViewImpl(Context context) {
        super(context);
        init();
    }

    public FreeUpSpaceCategoriesViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FreeUpSpaceCategoriesViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by every constructor. It requires a FragmentActivity context and throws
     * IllegalStateException otherwise. It inflates the layout into this frame, so each
     * findViewById below searches this view's own children.
     */
    private void init() {
        if (!(getContext() instanceof FragmentActivity)) {
            throw new IllegalStateException("Context is not an activity; currently can only " +
                    "be hosted in an FragmentActivity.");
        }

        activity = (FragmentActivity) getContext();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_free_up_space_categories, this, true);

        titleBar = findViewById(R.id.toolbar_title);
        // The click lambdas below read this field only when a click happens, not when they are
        // created.
        binder = App.getServiceProvider(this).createFreeUpSpaceBinder(this);

        adapter = new AdapterImpl(inflater);
        ListView listView = findViewById(R.id.category_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Maps the clicked row back to its CategoryItem through the adapter's current list,
            // and reports the item's type rather than the row position.
            CategoryItem item = adapter.items.get(position);
            binder.onCategorySelected(item.type);
        });

        findViewById(R.id.toolbar_button_up).setOnClickListener(view -> binder.onUpClicked());

        // Learn more overlay things

        Button learnMoreButton = findViewById(R.id.learn_more_button);
        // Keep original text casing and show it underlined
        learnMoreButton.setTransformationMethod(null);
        // OR-ing keeps the button's existing paint flags and only adds the underline.
        learnMoreButton.setPaintFlags(learnMoreButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        learnMoreButton.setOnClickListener(view -> binder.onLearnMoreClicked());

        learnMoreOverlay = findViewById(R.id.learn_more_overlay);
        ViewUtil.setTextFromHtml(
                findViewById(R.id.learn_more_text),
                CaptureStrings.getString("FreeUpSpace_LearnMoreTextPhone"));
        Button learnMoreCloseButton = findViewById(R.id.learn_more_close_button);
        // Tapping anywhere on the overlay, not only its close button, asks the binder to close it.
        learnMoreOverlay.setOnClickListener(view -> binder.onCloseLearnMoreOverlayClicked());
        learnMoreCloseButton.setOnClickListener(view -> binder.onCloseLearnMoreOverlayClicked());

        // Other overlays

        continueButton = findViewById(R.id.continue_to_selection);
        // The continue button passes true, and the error overlay's return button passes false to
        // the same binder call.
        continueButton.setOnClickListener(view -> binder.onGoToSelectionClicked(true));

        findingItemsOverlay = findViewById(R.id.finding_items_overlay);
        findingItemsText = findViewById(R.id.finding_items_text);
        findingItemsProgressBar = findViewById(R.id.finding_items_progress_bar);
        deletionOverlay = findViewById(R.id.deletion_overlay);
        deletionTitleEllipsis = findViewById(R.id.deletion_title_ellipsis);
        deletionProgressBar = findViewById(R.id.deletion_progress_bar);

        // Intro text
        TextView introText = findViewById(R.id.free_up_space_intro);
        ViewUtil.setText(introText, CaptureStrings.getString("FreeUpSpace_IntroPhone"));

        // Error overlay

        TextView errorOverlayAdvice = findViewById(R.id.error_overlay_advice);
        ViewUtil.setText(errorOverlayAdvice, CaptureStrings.getString("FreeUpSpace_Error_Advice_AndroidPhone"));

        errorOverlay = findViewById(R.id.error_overlay);
        Button errorOverlayReturnButton = findViewById(R.id.error_overlay_return_button);
        errorOverlayReturnButton.setOnClickListener(view -> binder.onGoToSelectionClicked(false));
        Button errorOverlayCancelButton = findViewById(R.id.error_overlay_cancel_button);
        // Cancel on the error overlay goes through the same binder call as the toolbar up button.
        errorOverlayCancelButton.setOnClickListener(view -> binder.onUpClicked());

        // Success

        successOverlay = findViewById(R.id.success_overlay);
        successSumSize = findViewById(R.id.success_sum_size);
        Button successOverlayCloseButton = findViewById(R.id.success_overlay_close_button);
        successOverlayCloseButton.setOnClickListener(view -> binder.onCloseSuccessOverlayClicked());
    }

    // FreeUpSpaceCategoriesView:

    @Override
    public void setItems(List<CategoryItem> items) {
        // Keeps the caller's list reference, so the adapter reads that same list from now on.
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setCategory(int category) {
        // Rows compare this value with each item's type to decide which radio button is checked.
        // Zero hides the continue button, and any other value shows it.
        adapter.category = category;
        adapter.notifyDataSetChanged();
        ViewUtil.setVisible(continueButton, category != 0);
    }

    @Override
    public void setLearnMoreOverlayVisible(boolean visible) {
        ViewUtil.setVisible(learnMoreOverlay, visible);
    }

    @Override
    public void goToSelection() {
        // Replaces the content container with a new selection fragment and adds the transaction to
        // the back stack, so back returns to this screen.
        FreeUpSpaceSelectionFragment fragment = new FreeUpSpaceSelectionFragment();
        FragmentActivity activity = (FragmentActivity) getContext();
        NavigationUtil.configureEnterTransition(activity, fragment);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void setOverlayVisible(boolean visible) {
        ViewUtil.setVisible(findingItemsOverlay, visible);
    }

    @Override
    public void setProgressBarVisible(boolean visible) {
        ViewUtil.setVisible(findingItemsProgressBar, visible);
    }

    @Override
    public void setFindingItemsProgress(double progress) {
        // The fraction is scaled by 100 and applied with animation, so 0.42 becomes 42.
        findingItemsProgressBar.setProgress((int)(progress * 100), true);
    }

    @Override
    public void setDeletionOverlayVisible(boolean visible) {
        ViewUtil.setVisible(deletionOverlay, visible);
    }

    @Override
    public void setErrorOverlayVisible(boolean visible) {
        ViewUtil.setVisible(errorOverlay, visible);
    }

    @Override
    public void setSuccessOverlayVisible(boolean visible) {
        if (visible) {
            // The toolbar title shows the success header while the overlay is visible and switches
            // back to the normal header when it is hidden.
            titleBar.setText(CaptureStrings.getString("FreeUpSpace_SuccessHeader"));
        }
        else {
            titleBar.setText(CaptureStrings.getString("FreeUpSpace_Header"));
        }

        ViewUtil.setVisible(successOverlay, visible);
    }

    @Override
    public void setSuccessSumSizeText(String text) {
        ViewUtil.setText(successSumSize, text);
    }

    @Override
    public void setDeletionProgress(double progress) {
        // Scaled by 1000, unlike the finding-items bar, so 0.42 becomes 420.
        deletionProgressBar.setProgress((int)(progress * 1000));
        // The ellipsis only moves when progress updates arrive; it has no timer of its own.
        maybeUpdateEllipsisOnDeletionTitle();
    }

    @Override
    public void setOverlayText(String text) {
        findingItemsText.setText(text);
    }

    /**
     * The cast requires the host activity to be a SettingsActivity and throws ClassCastException
     * otherwise.
     */
    @Override
    public void navigateUp() {
        ((SettingsActivity) getContext()).onNavigateUp();
    }

    // View:

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Because listening starts here and stops on detach, binder updates reach this view only
        // while it is in a window.
        binder.startListeningForUpdates();

        ((OnBackPressedListenable) activity).pushOnBackPressedListenable(() -> {
            // Back closes the learn-more overlay first, then the success overlay; if neither is
            // visible, returning false reports the press as unhandled.
            if (learnMoreOverlay.getVisibility() == View.VISIBLE) {
                binder.onCloseLearnMoreOverlayClicked();
                return true;
            }
            else if (successOverlay.getVisibility() == View.VISIBLE) {
                binder.onCloseSuccessOverlayClicked();
                return true;
            }
            else {
                return false;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pops the listener pushed in onAttachedToWindow; attach and detach must stay paired to
        // keep the activity's listener stack balanced.
        binder.stopListeningForUpdates();

        ((OnBackPressedListenable) activity).popOnBackPressedListenable();
    }

    /**
     * Adapter for ListView, to show list of different
     * ways to clean.
     */
    private static class AdapterImpl extends BaseAdapter {
        /**
         * Starts empty, so getCount is zero until setItems supplies a list.
         */
        List<CategoryItem> items = new ArrayList<>();

        // Selected category
        int category = 0;

        final LayoutInflater inflater;

        AdapterImpl(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The category type doubles as the row id.
            return items.get(position).type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView supplies one; otherwise it inflates a new
            // row without attaching it, because the ListView adds it itself.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_free_up_space_category_item,
                        parent, false);
            }

            CategoryItem item = items.get(position);

            ((TextView) convertView.findViewById(R.id.info_text)).setText(item.infoText);
            ((TextView) convertView.findViewById(R.id.space_text)).setText(item.spaceText);
            ((RadioButton) convertView.findViewById(R.id.enabled_button))
                    .setChecked(category == item.type);

            return convertView;
        }
    }

    /**
     * Indexed by the current period count, 0 to 3.
     */
    private final String[] ellipsisArray = new String[] {"", ".", "..", "..."};
    private int currentPeriodsCount;
    /**
     * Time of the last ellipsis change, in TimeUtil seconds.
     */
    private double lastEllipsisUpdate;

    private void maybeUpdateEllipsisOnDeletionTitle() {
        double now = TimeUtil.currentTimeSeconds();
        if (now - lastEllipsisUpdate >= 1) {
            // Cycle through 0..3 periods, at most once per second
            currentPeriodsCount = (currentPeriodsCount + 1) & 3;
            // With a count of 3, (3 + 1) & 3 gives 0, so the text wraps from three periods back to
            // the empty string.
            deletionTitleEllipsis.setText(ellipsisArray[currentPeriodsCount]);
            lastEllipsisUpdate = now;
        }
    }
}
