/*
 * Holds up to five tab buttons, numbered 1 to 5, and turns their clicks into tab changes for a
 * Delegate. Clicks arrive through onActivated, which either reports a reselection or schedules
 * showTab after a short delay that a later click can supersede. A TabBarBinder, created on first
 * attach and listening while attached, drives selection and badge state through
 * setTabButtonSelected, setTabButtonDeselected and setBadgeCount. pendingTab is shared by both
 * paths, so a click on the tab the binder last selected counts as a reselection.
 */
package capture.app.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import capture.app.App;
import capture.app.R;
import capture.lib.logger.Logger;
import capture.lib.views.tabs.TabBarBinder;
import capture.lib.views.tabs.TabBarView;

import java.util.Locale;

/**
 * The central view that holds the bottom nav bar and manages tab switching/selected state.
 */

public class BottomNavigationBarView extends LinearLayout implements TabBarView, BottomNavigationButton.ActivationListener {

	/**
	 * Milliseconds between a click and showTab, giving a quicker following click the chance to
	 * replace it.
	 */
	private static final long CLICK_DELAY = 25;

	private BottomNavigationButton meTabButton;
	private BottomNavigationButton updatesTabButton;
	private BottomNavigationButton photosTabButton;
	private BottomNavigationButton albumsTabButton;
	private BottomNavigationButton welcomeTabButton;

    /**
     * Created lazily on the first attach and reused after detach and reattach.
     */
    private TabBarBinder binder;

    public interface Delegate {
		/**
		 * This view always passes null for id and name.
		 */
		void showTab(int tab, Long id, String name);
		void reselectTab(int tabType);
	}

	private Delegate delegate;

    public BottomNavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

		// Create the References to the button Views
        meTabButton = findViewById(R.id.tab_me);
        updatesTabButton = findViewById(R.id.tab_updates);
		albumsTabButton = findViewById(R.id.tab_albums);
		photosTabButton = findViewById(R.id.tab_photos);
		welcomeTabButton = findViewById(R.id.tab_welcome);

		// Set the callbacks for tab switching
        meTabButton.setActivationListener(this, 1);
        albumsTabButton.setActivationListener(this, 2);
		photosTabButton.setActivationListener(this, 3);
		if (null != updatesTabButton) {
			updatesTabButton.setActivationListener(this, 4);
		}
		if (null != welcomeTabButton) {
			welcomeTabButton.setActivationListener(this, 5);
		}
    }

	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (binder == null) {
            binder = App.getServiceProvider(this).createTabBarBinder(this);
        }
        binder.startListeningForUpdates();
    }

	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        binder.stopListeningForUpdates();
    }

    /**
     * Starts at 0, which matches no tab, so the first click always schedules showTab.
     */
    private int pendingTab;

	@Override
	public void onActivated(int tab) {

		// If the user reselects the tab, just call the reselectTab function
		if(pendingTab == tab){
			delegate.reselectTab(tab);

		// If a different tab is getting selected, show it after a short delay unless another tab was chosen meanwhile
		} else {
			// Example: tapping 2 and then 3 within 25 ms sets pendingTab to 3, so the runnable
			// queued for 2 finds a mismatch and only showTab(3) runs.
			pendingTab = tab;

			postDelayed(() -> {
				if(pendingTab == tab) {
					delegate.showTab(tab, null, null);
				}
			}, CLICK_DELAY);

		}
	}

    public void setTabButtonSelected(int tab, boolean animated) {
        // Recording the tab here makes a later click on it count as a reselection; other buttons
        // are not deselected, so callers deselect separately.
        this.pendingTab = tab;
		tabButtonFor(tab).setActivated(true, animated);
    }

    public void setTabButtonDeselected(int tab, boolean animated) {
		tabButtonFor(tab).setActivated(false, animated);
    }

	/**
	 * Maps tab numbers to buttons; 4 and 5 may return null when absent, and any number outside 1
	 * to 5 throws.
	 */
	private BottomNavigationButton tabButtonFor(int tab) {
		switch (tab) {
            case 4:
                return updatesTabButton;
            case 1:
                return meTabButton;
			case 2:
				return albumsTabButton;
			case 3:
				return photosTabButton;
			case 5:
				return welcomeTabButton;
			default:
				throw new RuntimeException("unknown tab type: " + tab);
		}
	}

    @Override
    public void setBadgeCount(int tab, Integer count, Integer unseenCount, boolean isFilled) {
        BottomNavigationButton tabButton = tabButtonFor(tab);
        // Covers the optional buttons that were not in the layout.
        if (tabButton == null) {
            Logger.warning("Trying to set badge count on a tab button that hasn't been initialized");
            return;
        }
        // Example: count 3 with unseenCount 0 shows the outlined badge reading "3"; a count of 0
        // hides the badge while still updating its label.
        tabButton.setBadgeType(unseenCount > 0);
        tabButton.setBadgeLabel(String.format(Locale.getDefault(), "%d", count));
        tabButton.setBadgeVisible(count > 0);
        tabButton.setBadgeColorDrawable(isFilled ?
                ContextCompat.getDrawable(getContext(), R.drawable.updates_circle) :
                ContextCompat.getDrawable(getContext(), R.drawable.updates_circle_blue));
    }
}
