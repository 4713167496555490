package capture.lib.views.me;

import capture.lib.analytics.Analytics;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.MappingSelector4;
import capture.lib.redux.MappingSelector5;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.SettingsState;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.cards.CardListSelector;
import capture.lib.state.derived.cards.CardSection;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Binds MeView
 */
public class MeBinder
    extends BaseUpdatingViewBinder
{
    //
    // Data
    //

    private final MeView view;
    private final AppSettingsService appSettingsService;
    private final Analytics analytics;

    /**
     * Builds the card sections: the backend sections in order, then the persistent section, then
     * the updates section unless variant 1 or 2 is active.
     */
    public static final Selector sectionsSelector = new MappingSelector5(
        RemoteVariableSelectors.intVariable(20280L),
        SettingsState.isReadOnlyUserSelector,
        CardListSelector.sectionsFromBackendSelector,
        CardListSelector.sectionPersistentSelector,
        CardListSelector.sectionUpdatesSelector)
    {
        @Override
        public Object map(
            Object alertsVariant,
            Object isReadOnlyUser,
            Object sectionsFromBackend,
            Object persistentSection,
            Object updatesSection)
        {
            return map(
                (Integer)alertsVariant,
                (Boolean)isReadOnlyUser,
                (List)sectionsFromBackend,
                (CardSection)persistentSection,
                (CardSection)updatesSection);
        }

        public List map(
            Integer alertsVariant,
            Boolean isReadOnlyUser,
            List sectionsFromBackend,
            CardSection persistentSection,
            CardSection updatesSection)
        {
            ImmutableList.Builder sections = ImmutableList.builder();
            Iterator iter = sectionsFromBackend.iterator();
            while (iter.hasNext()) {
                sections.add(iter.next());
            }
            sections.add(persistentSection);
            // Variants 1 and 2 leave the updates section out of the list, e.g. 0 or 3 keep it;
            // variant 2 shows the updates button instead.
            if (alertsVariant <= 0 || alertsVariant > 2) {
                sections.add(updatesSection);
            }
            return sections.build();
        }
    };

    /**
     * Shares sectionsSelector, so the list instance only changes when one of its inputs changes.
     */
    private static final Selector viewPropsSelector = new MappingSelector4(
        RemoteVariableSelectors.intVariable(20280L),
        MeBinder.sectionsSelector,
        CardListSelector.unreadCardCountSelector,
        CardListSelector.doShowMemoriesTooltipSelector)
    {
        @Override
        public Object map(
            Object alertsVariant,
            Object sections,
            Object unreadCount,
            Object shouldShowMemoriesTooltip)
        {
            return map(
                (Integer)alertsVariant,
                (List)sections,
                (Integer)unreadCount,
                (Boolean)shouldShowMemoriesTooltip);
        }

        public ViewProps map(
            Integer alertsVariant,
            List sections,
            Integer unreadCount,
            Boolean shouldShowMemoriesTooltip)
        {
            // Only variant 2 shows the updates button.
            boolean showUpdatesButton = (alertsVariant == 2);
            return new ViewProps(
                showUpdatesButton,
                sections,
                unreadCount,
                shouldShowMemoriesTooltip);
        }
    };

    //
    // State
    //

    private ViewProps currViewProps;

    //
    // Construction
    //

    public MeBinder(
        MeView view,
        UpdateCoordinator updateCoordinator,
        AppSettingsService appSettingsService,
        Analytics analytics)
    {
        super(updateCoordinator);
        this.view = view;
        this.appSettingsService = appSettingsService;
        this.analytics = analytics;
    }

    //
    // Updating
    //

    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        ViewProps props = (ViewProps)context.select(viewPropsSelector);
        // Skips the update only when a previous run exists and the props instance is unchanged.
        if (context.selectPrev(this) != null &&
            props == context.selectPrev(viewPropsSelector)) {
            return UpdateCoordinator.noop;
        }
        return () -> {
            boolean isFirst = (this.currViewProps == null);
            if (isFirst ||
                !Objects.equals(props.showUpdatesButton,
                    this.currViewProps.showUpdatesButton)) {
                this.view.showUpdatesButton(props.showUpdatesButton);
            }
            if (isFirst ||
                !Objects.equals(props.unreadCount, this.currViewProps.unreadCount)) {
                // Any nonzero unread count shows the indicator; a null count would throw on
                // unboxing here.
                this.view.showUnreadIndicator(props.unreadCount != 0);
            }
            if (isFirst ||
                !Objects.equals(props.sections, this.currViewProps.sections)) {
                this.view.setCardSections(props.sections);
            }
            // The tooltip is never shown on the first update, only on later updates where the flag
            // is set, and it is shown each time that happens.
            if (!isFirst && props.showMemoriesTooltip) {
                this.view.showMemoriesTooltip(0.0);
            }
            this.currViewProps = props;
        };
    }

    //
    // ViewProps
    //

    static class ViewProps {
        private final Boolean showUpdatesButton;
        private final List sections;
        private final Integer unreadCount;
        private final Boolean showMemoriesTooltip;

        ViewProps(
            Boolean showUpdatesButton,
            List sections,
            Integer unreadCount,
            Boolean showMemoriesTooltip)
        {
            this.showUpdatesButton = showUpdatesButton;
            this.sections = sections;
            this.unreadCount = unreadCount;
            this.showMemoriesTooltip = showMemoriesTooltip;
        }
    }
}
