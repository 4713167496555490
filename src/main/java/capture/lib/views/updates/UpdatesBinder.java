/*
 * Keeps an UpdatesView showing the update card sections from the store and records analytics for
 * how the updates screen is opened. selectDerivedState reads a ViewProps built from the updates
 * section and returns a no-op when it is the same instance as before. Otherwise it returns a
 * Runnable that sends the sections to the view when they differ from the cached ones.
 */
package capture.lib.views.updates;

import capture.lib.analytics.Analytics;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.derived.cards.CardListSelector;
import capture.lib.state.derived.cards.CardSection;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

public class UpdatesBinder extends BaseUpdatingViewBinder {
    private final UpdatesView view;

    /**
     * Wraps the single section from sectionUpdatesSelector in a one-element immutable list, the
     * shape the view takes.
     */
    public static final Selector sectionsSelector = new MappingSelector<CardSection, List<CardSection>>(
            CardListSelector.sectionUpdatesSelector) {
        @Override
        public List<CardSection> map(CardSection sections) {
            ImmutableList.Builder<CardSection> builder = ImmutableList.builder();

            builder.add(sections);
            return builder.build();
        }
    };

    private static final Selector viewPropsSelector = new MappingSelector<List<CardSection>, ViewProps>(
            sectionsSelector) {
        @Override
        public ViewProps map(List<CardSection> sections) {
            return new ViewProps(sections);
        }
    };

    static class ViewProps {
        private final List<CardSection> sections;

        ViewProps(List<CardSection> sections) {
            this.sections = sections;
        }
    }

    private final Analytics analytics;
    private ViewProps currViewProps;

    public UpdatesBinder(UpdatesView view, Analytics analytics, UpdateCoordinator updateCoordinator) {
        super(updateCoordinator);

        this.view = view;
        this.analytics = analytics;
    }

    public void startListeningForUpdates() {
        super.startListeningForUpdates();
        
        analytics.moveToState("Updates-tab");
    }

    public void openFromTab() {
        analytics.updatesOpenedFromTab();
    }

    /**
     * A toolbar open is logged both to the analytics client and to its backend, whereas a tab open
     * logs one event.
     */
    public void openFromToolbar() {
        analytics.updatesOpenedFromToolbar();

        analytics.backend().meUpdatesTap();
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selector) {
        ViewProps viewProps = (ViewProps) selector.select(viewPropsSelector);

        // Compares by reference: any new ViewProps instance reaches the Runnable, where the lists
        // are then compared by content.
        if (selector.selectPrev(this) != null &&
                viewProps == selector.selectPrev(viewPropsSelector)) {
            return UpdateCoordinator.noop;
        }

        return () -> {
            // The null check makes the first run always push; later runs push only when the lists
            // are unequal under equals.
            if (currViewProps == null ||
                    !Objects.equals(viewProps.sections, currViewProps.sections)) {
                view.setCardSections(viewProps.sections);
            }
            currViewProps = viewProps;
        };
    }
}
