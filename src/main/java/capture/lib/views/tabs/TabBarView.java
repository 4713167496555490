/*
 * Receives badge updates for a tab bar, keyed by badge index.
 */
package capture.lib.views.tabs;

public interface TabBarView {
    void setBadgeCount(int tabBadge, Integer count, Integer currUpdateAB, boolean animate);
}
