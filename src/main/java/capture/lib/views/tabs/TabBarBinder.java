/*
 * Computes tab-bar badge counts from store selectors and sends only changed badges to a
 * TabBarView. selectDerivedState reads the card unread count, a remote integer variable and two
 * derived counts. It returns a no-op when the compared counts match the previous selection.
 * Otherwise it returns a Runnable that diffs against the curr* fields (the values last shown) and
 * then refreshes them.
 */
package capture.lib.views.tabs;

import capture.lib.analytics.Analytics;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.SettingsService;
import capture.lib.state.SettingsState;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.cards.CardEntry;
import capture.lib.state.derived.cards.CardListSelector;
import capture.lib.state.derived.cards.CardSection;
import capture.lib.util.TimeUtil;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.me.MeBinder;

import com.google.common.base.Objects;

import java.util.List;

public class TabBarBinder extends BaseUpdatingViewBinder {
    /**
     * Yields 1 only when "potmDidEnable" is true and "potmDidSee" is false, else 0; both default
     * to false, so absent settings give 0.
     */
    private static final Selector albumsUnseenCountSelector = MappingSelector.map(
            SettingsState.appSetting("potmDidEnable", false),
            SettingsState.appSetting("potmDidSee", false),
            (Boolean didEnable, Boolean didSee) -> (didEnable && !didSee) ? 1 : 0);

    /**
     * Counts cards flagged showUnreadIndicator in the first section for which isInstantsSection
     * holds; with no such section the count is 0.
     */
    public static final Selector unopenedMemoryCountSelector = MappingSelector.map(
            MeBinder.sectionsSelector,
            (List<CardSection> sections) -> {
                CardSection instantsSection = sections.stream()
                        .filter(CardSection::isInstantsSection)
                        .findFirst()
                        .orElse(null);
                if (instantsSection != null) {
                    return instantsSection.cards.stream()
                            .filter((CardEntry card) -> card.showUnreadIndicator)
                            .toArray()
                            .length;
                } else {
                    return 0;
                }
            });

    /**
     * Once "instantsUnseenCardsViewed" is true the result is 0, whatever the unopened count is.
     */
    private static final Selector meUnseenMemoryCountSelector = MappingSelector.map(
            unopenedMemoryCountSelector,
            SettingsState.appSetting("instantsUnseenCardsViewed", false),
            (Integer unopenedMemoryCount, Boolean instantsUnseenCardsViewed) ->
                    (instantsUnseenCardsViewed ? 0 : unopenedMemoryCount)
    );

    private final TabBarView view;
    private final Analytics analytics;
    private final SettingsService settingsService;

    /**
     * The boxed fields start null, so the first Runnable sees a change for them; the int fields
     * start at 0, so an initial 0 counts as already shown.
     */
    private Integer currMeUnreadCount;
    private int currAlbumsUnseenCount;
    private Integer currMeUnseenMemoryCount;
    private int currUpdateAB;

    public TabBarBinder(TabBarView view, Analytics analytics, SettingsService settingsService, UpdateCoordinator updateCoordinator) {
        super(updateCoordinator);
        this.analytics = analytics;
        this.settingsService = settingsService;
        this.view = view;
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selector) {
        int currCardUnreadCount = selector.select(CardListSelector.unreadCardCountSelector);
        int currUpdateAB = selector.select(RemoteVariableSelectors.intVariable(20280L));
        int currAlbumsUnseenCount = (Integer) selector.select(albumsUnseenCountSelector);
        int currMeUnseenMemoryCount = (Integer) selector.select(meUnseenMemoryCountSelector);

        // Skips work when a previous selection exists and the card unread, albums and memory
        // counts all equal their previous selector values.
        if (selector.selectPrev(this) != null
                && Objects.equal(currCardUnreadCount, selector.selectPrev(CardListSelector.unreadCardCountSelector))
                && Objects.equal(currAlbumsUnseenCount, selector.selectPrev(albumsUnseenCountSelector))
                && Objects.equal(currMeUnseenMemoryCount, selector.selectPrev(meUnseenMemoryCountSelector))) {
            return UpdateCoordinator.noop;
        }

        return () -> {
            // With no unread cards the badge shows the unseen memory count, redrawn without
            // animation and only when that count or the remote variable differs from the cache.
            if (currCardUnreadCount == 0 && (!Objects.equal(currMeUnseenMemoryCount, this.currMeUnseenMemoryCount) ||
                    !Objects.equal(currUpdateAB, this.currUpdateAB))) {

                // Badge 4 when the remote variable is 1, otherwise badge 1
                view.setBadgeCount(currUpdateAB == 1 ? 4 : 1, currMeUnseenMemoryCount, currUpdateAB, false);

                if (currUpdateAB != 0) {
                    // Reset the count on badge 1
                    view.setBadgeCount(1, 0, currUpdateAB, false);
                }

                // Log when the badge updates while unseen memory cards were pending
                if (this.currMeUnseenMemoryCount != null && this.currMeUnseenMemoryCount > 0) {
                    // Besides the event, the current time in seconds is stored under setting 1504,
                    // and a failed store is reported through logException.
                    analytics.backend().meUnseenMemoryCardsBadgeSeen();
                    this.settingsService.storeSetting(
                            1504L,
                            TimeUtil.currentTimeSeconds())
                        .logException("Error storing UNSEEN_MEMORY_BADGE_TRIGGERED");
                }
            } else if (!Objects.equal(currCardUnreadCount, this.currMeUnreadCount) ||
                    !Objects.equal(currUpdateAB, this.currUpdateAB)) {
                // Reached when cards are unread or the memory branch saw no change. Example:
                // cached unread 5, now 0, memory count and remote variable 0 and unchanged gives
                // setBadgeCount(1, 0, 0, true).
                view.setBadgeCount(currUpdateAB == 1 ? 4 : 1, currCardUnreadCount, currUpdateAB, true);
                if (currUpdateAB != 0) {
                    // Reset the count on badge 1
                    view.setBadgeCount(1, 0, currUpdateAB, true);
                }
            }

            if (!Objects.equal(currAlbumsUnseenCount, this.currAlbumsUnseenCount)) {
                view.setBadgeCount(2, currAlbumsUnseenCount, currUpdateAB, true);
            }

            // Caching after the view calls makes the next Runnable diff against what is now
            // displayed.
            this.currMeUnreadCount = currCardUnreadCount;
            this.currUpdateAB = currUpdateAB;
            this.currAlbumsUnseenCount = currAlbumsUnseenCount;
            this.currMeUnseenMemoryCount = currMeUnseenMemoryCount;
        };
    }
}
