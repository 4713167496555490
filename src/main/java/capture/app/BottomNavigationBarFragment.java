/*
 * Hosts the bottom tab bar and switches the main content area between five tab fragments that stay
 * attached to one container and are toggled by hiding and showing. The static setup method finds
 * or creates the bar fragment, then reuses or adds each tab fragment in the caller's transaction
 * and hides them all. The bar view calls back through its delegate into showTab and reselectTab.
 * Those map a tab number to its fragment, run a hide/show transaction and save the chosen tab in
 * app settings.
 */
package capture.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import capture.app.album.AlbumListFragment;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.me.MeFragment;
import capture.app.photos.PhotosFragment;
import capture.app.tabs.BottomNavigationBarView;
import capture.app.updates.UpdatesFragment;
import capture.app.welcome.WelcomeFragment;
import capture.lib.platform.AppSettingsService;
import capture.lib.util.async.Function;

public class BottomNavigationBarFragment extends Fragment implements BottomNavigationBarView.Delegate {

    protected BottomNavigationBarView bottomBar;
    /**
     * Tab number shown now, using the tabFragmentFor mapping; starts at 1 and is saved under
     * savedTab after each change of tab.
     */
    private int currentTab = 1;
    /**
     * False until the first showTab, which selects the button without animation and shows the
     * fragment with an immediate commit.
     */
    private boolean tabShownOnce;
    private ServiceProviderImpl serviceProvider;
    private AppSettingsService appSettingsService;

    // Main tab UIs
    private TabFragment meTabFragment;
    private TabFragment updatesTabFragment;
    private TabFragment welcomeTabFragment;
    private TabFragment albumsTabFragment;
    private TabFragment photosTabFragment;

    private int tabsAlternative;

    /**
     * Reuses a bar fragment restored under its tag; only a newly created one is added and passed
     * to the recreate callback, whose checked exceptions are rethrown unchecked. Content setup
     * runs either way, so the tab fields are refilled from the manager on every call.
     */
    static BottomNavigationBarFragment setupBottomNavigationAndContent(int tabsAlternative, FragmentManager fragmentManager, FragmentTransaction ft, Function recreateCallback) {
        BottomNavigationBarFragment fragment = (BottomNavigationBarFragment)fragmentManager.findFragmentByTag("tabBarFragment");

        if (fragment == null) {
            fragment = new BottomNavigationBarFragment();
            ft.add(R.id.container_tab_bar, fragment, "tabBarFragment");

            try {
                recreateCallback.call(fragment);
            } catch (Exception e) {
                throw new RuntimeException("error running recreate callback", e);
            }
        }

        fragment.setupContent(tabsAlternative, fragmentManager, ft);

        return fragment;
    }

    /**
     * Adds a new tab fragment only when none is registered under its tag, so after a restore the
     * existing ones are kept and none is added twice. Nothing is committed here: the adds and
     * hides apply when the given transaction commits, leaving every tab hidden until showTab
     * reveals one.
     */
    private void setupContent(int tabsAlternative, FragmentManager fragmentManager, FragmentTransaction ft) {
        this.tabsAlternative = tabsAlternative;

        meTabFragment = (TabFragment)fragmentManager.findFragmentByTag("meFragment");
        updatesTabFragment = (TabFragment)fragmentManager.findFragmentByTag("updatesFragment");
        welcomeTabFragment = (TabFragment)fragmentManager.findFragmentByTag("welcomeFragment");
        albumsTabFragment = (TabFragment)fragmentManager.findFragmentByTag("albumsFragment");
        photosTabFragment = (TabFragment)fragmentManager.findFragmentByTag("photosFragment");

        if (meTabFragment == null) {
            meTabFragment = new MeFragment();
            ft.add(R.id.container_content, (MeFragment)meTabFragment, "meFragment");
        }

        if (updatesTabFragment == null) {
            updatesTabFragment = new UpdatesFragment();
            ft.add(R.id.container_content, (UpdatesFragment)updatesTabFragment, "updatesFragment");
        }

        if (welcomeTabFragment == null) {
            welcomeTabFragment = new WelcomeFragment();
            ft.add(R.id.container_content, (WelcomeFragment)welcomeTabFragment, "welcomeFragment");
        }

        if (albumsTabFragment == null) {
            albumsTabFragment = new AlbumListFragment();
            ft.add(R.id.container_content, (AlbumListFragment)albumsTabFragment, "albumsFragment");
        }

        if (photosTabFragment == null) {
            photosTabFragment = new PhotosFragment();
            ft.add(R.id.container_content, (PhotosFragment)photosTabFragment, "photosFragment");
        }

        ft
                .hide(meTabFragment)
                .hide(updatesTabFragment)
                .hide(welcomeTabFragment)
                .hide(albumsTabFragment)
                .hide(photosTabFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceProvider = App.getServiceProvider(this);
        // Fetched here, so saveCurrentTab can only run after onCreate.
        appSettingsService = this.serviceProvider.getAppSettingsService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        bottomBar = (BottomNavigationBarView)inflater.inflate(R.layout.fragment_tab_bar, container, false);
        bottomBar.setDelegate(this);
        return bottomBar;
    }

    private void saveCurrentTab() {
        appSettingsService.edit().setInt("savedTab", currentTab).apply();
    }

    public int getCurrentTab() {
        return this.currentTab;
    }

    /**
     * Handles three cases: the first call shows the tab without animation, a different tab
     * animates the switch, and the current tab only applies the modal and returns without saving.
     * The scroll target is set before any of these, so the fragment already has it when it becomes
     * visible. Does nothing while no fragment manager is attached.
     */
    @Override
    public void showTab(int tabType, Long scrollTargetId, String modal) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }

        if (scrollTargetId != null) {
            TabFragment fragment = tabFragmentFor(tabType);
            fragment.setScrollTargetId(scrollTargetId);
        }

        if (!tabShownOnce) {
            // show the tab's fragment
            tabShownOnce = true;

            bottomBar.setTabButtonSelected(tabType, false);
            showTabContent(tabType);
        } else if (tabType != this.currentTab) {
            // switch to the tab's fragment
            bottomBar.setTabButtonDeselected(currentTab, true);
            bottomBar.setTabButtonSelected(tabType, true);
            switchTabContent(tabType, currentTab);
        } else {
            // we clicked the current tab, handle modal if any
            if (modal != null) {
                tabFragmentFor(tabType).setModal(modal);
            }
            return;
        }

        if (modal != null) {
            TabFragment fragment = tabFragmentFor(tabType);
            fragment.setModal(modal);
        }

        // Updated last so the switch above still received the old tab; on tab 1, showTab(3, null,
        // null) deselects 1, hides fragment 1, shows fragment 3, then stores and saves 3.
        currentTab = tabType;

        saveCurrentTab();
    }

    /**
     * Gives the photos fragment (tab 3) a scroll timestamp before switching to it if it is not
     * current; a timestamp of exactly 0 counts as none and is ignored.
     */
    public void showTimeInTimeline(double timeStamp) {
        FragmentManager fm = getFragmentManager();
        if (fm == null || timeStamp == 0) {
            return;
        }

        PhotosFragment photosTabFragment = (PhotosFragment)tabFragmentFor(3);
        photosTabFragment.setScrollTargetTimestamp(timeStamp);

        if (3 != currentTab) {
            showTab(3, null, null);
        }
    }

    /**
     * Calls onReselected only when the given tab equals the current one; other numbers are
     * ignored.
     */
    @Override
    public void reselectTab(int tabType) {
        if (tabType == currentTab) {
            TabFragment f = tabFragmentFor(tabType);
            f.onReselected();
        }
    }

    /**
     * Used for the first show: cancels every tab's animation, hides all five, fades one in, and
     * commits at once so the tab is visible when this returns. The state-loss variant lets the
     * commit run even after the activity has saved its state.
     */
    private void showTabContent(int tabType) {
        meTabFragment.cancelAnimation();
        updatesTabFragment.cancelAnimation();
        welcomeTabFragment.cancelAnimation();
        albumsTabFragment.cancelAnimation();
        photosTabFragment.cancelAnimation();

        TabFragment fragment = tabFragmentFor(tabType);

        FragmentTransaction ft = requireFragmentManager().beginTransaction().setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        ft = ft
                .hide(meTabFragment)
                .hide(updatesTabFragment)
                .hide(albumsTabFragment)
                .hide(photosTabFragment)
                .hide(welcomeTabFragment);

        ft.show(fragment).commitNowAllowingStateLoss();
    }

    /**
     * Touches only the old and new tabs, telling each that it was navigated from or to; unlike
     * showTabContent, the commit is scheduled rather than run at once.
     */
    private void switchTabContent(int newTabId, int oldTabId) {
        FragmentTransaction ft = requireFragmentManager().beginTransaction().setCustomAnimations(R.animator.fade_in, R.animator.fade_out);

        TabFragment fragment = tabFragmentFor(oldTabId);
        if (fragment != null) {
            fragment.cancelAnimation();
            fragment.onNavigatedFrom();
            ft.hide(fragment);
        }

        fragment = tabFragmentFor(newTabId);
        if (fragment != null) {
            fragment.cancelAnimation();
            fragment.onNavigatedTo();
            ft.show(fragment);
        }

        ft.commitAllowingStateLoss();
    }

    /**
     * 1 me, 2 albums, 3 photos, 4 updates, 5 welcome; any other number throws. The fields stay
     * null until setupContent has run.
     */
    private TabFragment tabFragmentFor(int tabType) {
        switch (tabType) {
            case 1: return meTabFragment;
            case 2: return albumsTabFragment;
            case 3: return photosTabFragment;
            case 4: return updatesTabFragment;
            case 5: return welcomeTabFragment;
            default: throw new RuntimeException("unknown tab type: " + tabType);
        }
    }

    /**
     * Returns false only when the current tab's fragment field is still null.
     */
    boolean forwardResultToTab(int requestCode, int resultCode, Intent data) {
        TabFragment currentTabFragment = tabFragmentFor(currentTab);
        if (currentTabFragment != null) {
            currentTabFragment.onActivityResult(requestCode, resultCode, data);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Swaps in a fresh PhotosFragment in one transaction: the old one is removed by its tag and
     * the new one is added under the same tag.
     */
    public void recreatePhotosFragment() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }

        meTabFragment.cancelAnimation();
        updatesTabFragment.cancelAnimation();
        welcomeTabFragment.cancelAnimation();
        albumsTabFragment.cancelAnimation();
        photosTabFragment.cancelAnimation();

        // Assigned before tabFragmentFor(currentTab) below, so when tab 3 is current that call
        // returns this new instance.
        photosTabFragment = new PhotosFragment();

        FragmentTransaction ft = fm.beginTransaction();

        Fragment oldPhotosFragment = fm.findFragmentByTag("photosFragment");
        if (oldPhotosFragment != null) {
            ft.remove(oldPhotosFragment);
        }

        TabFragment currentTabFragment = tabFragmentFor(currentTab);
        ft = ft.add(R.id.container_content, photosTabFragment, "photosFragment");
        // show follows the hides, so the current tab ends visible even when it is the photos tab
        // that was just hidden.
        ft = ft
                .hide(meTabFragment)
                .hide(updatesTabFragment)
                .hide(albumsTabFragment)
                .hide(photosTabFragment)
                .hide(welcomeTabFragment)
                .show(currentTabFragment);

        ft.commitAllowingStateLoss();
    }

    public @interface TabConstellations {
        int A = 1;
        int B = 2;
    }
}
