/*
 * Holds a time in seconds as one sub-state of the root state, which the SetCurrentTime reducer
 * replaces whole, and exposes selectors for it. The raw timeSelector changes on every update. The
 * three TimeSelector instances report a coarsened time that moves only after the time has shifted
 * by 1, 10 or 60 seconds, so anything reading them sees fewer changes.
 */
package capture.lib.state;

import capture.lib.redux.Action;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.SubStateSelector;

import com.google.common.base.Objects;

public class TimeState {
    public static final Selector<TimeState> selector = new SubStateSelector<>(State.selector, 9);
    public static final Selector<Double> timeSelector = MappingSelector.map(selector, timeState -> timeState.timeInSeconds);

    public static final Selector<Double> secondSelector = new TimeSelector(1.0);
    public static final Selector<Double> tenSecondSelector = new TimeSelector(10.0);
    public static final Selector<Double> minuteSelector = new TimeSelector(60.0);

    public final boolean isInitialized;
    public final double timeInSeconds;

    /**
     * Initial state with time 0 and isInitialized false; only the reducer below produces an
     * initialized state.
     */
    TimeState() {
        isInitialized = false;
        timeInSeconds = 0;
    }

    private TimeState(double timeInSeconds) {
        isInitialized = true;
        this.timeInSeconds = timeInSeconds;
    }

    public interface Actions {
        class SetCurrentTime implements Action {
            final double timeInSeconds;

            public SetCurrentTime(double timeInSeconds) {
                this.timeInSeconds = timeInSeconds;
            }
        }
    }

    /**
     * Ignores the current state and always returns a new initialized state holding the action's
     * time.
     */
    @Reducer
    public TimeState onSetCurrentTime(Actions.SetCurrentTime action) {
        return new TimeState(action.timeInSeconds);
    }

    public static final class TimeSelector implements Selector<Double> {
        private final double period;

        public TimeSelector(double period) {
            this.period = period;
        }

        @Override
        public int hashCode() {
            // Equality and hash depend only on the period, so two selectors built with the same
            // period are interchangeable.
            return Objects.hashCode(TimeSelector.class, period);
        }

        @Override
        public boolean equals(Object obj) {
            return (obj == this) || ((obj instanceof TimeSelector) && ((TimeSelector)obj).period == period);
        }

        @Override
        public Double selectDerivedState(SelectorContext selectorContext) {
            double timeInSeconds = selectorContext.select(timeSelector);
            // Example with period 10: a previous value of 30.0 and a time of 38.5 differ by 8.5,
            // so 30.0 is kept; at 41.0 the gap is 11 and 41.0 is returned. Math.abs makes a
            // backward jump count as well, and when there is no previous value the raw time is
            // returned.
            Double cachedSecond = selectorContext.selectPrev(this);
            // Keep the previous value until the time has moved by at least one period
            if (cachedSecond != null && Math.abs(timeInSeconds - cachedSecond) < period) {
                return cachedSecond;
            }
            return timeInSeconds;
        }
    }
}
