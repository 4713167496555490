/*
 * Builds typed selectors that read remote variable values from SettingsState. Each factory first
 * looks up the definition and throws a RuntimeException if its declared type differs from the one
 * requested. It then returns a selector that pairs SettingsState.selector with a constant selector
 * for the id, and its map converts the value through the matching getVariableAs method. Two
 * derived selectors are built from these: one merges the backend and brazeVars search-lip
 * settings, and one exposes both definition tables.
 */
package capture.lib.state.derived;

import capture.lib.redux.ConstSelector;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Selector;
import capture.lib.state.SettingsState;

import com.google.common.collect.ImmutableMap;
import com.google.j2objc.annotations.ObjectiveCName;

public interface RemoteVariableSelectors {

    @ObjectiveCName("stringVariable:")
    static Selector<String> stringVariable(long variableId) {
        // The type check means a selector never converts a variable of another kind. For example,
        // intVariable(ORDEN_CLASSIFICATION_THRESHOLD) throws because that variable is DOUBLE.
        RemoteVariable<String> rv = RemoteVariable.variableDefinition(variableId);
        if (rv.type != RemoteVariable.RemoteVariableType.STRING) {
            throw new RuntimeException("Can't get string selector for " + rv.name);
        }
        return new StringVariableSelector(variableId);
    }

    /**
     * The id is supplied through a constant selector, so map receives it as its second argument,
     * export.
     */
    class StringVariableSelector extends MappingSelector2<SettingsState, Long, String> {
        private StringVariableSelector(long variableId) {
            super(SettingsState.selector, ConstSelector.constant(variableId));
        }

        /**
         * Converting the stored setting to a string is left to SettingsState.
         */
        public String map(SettingsState state, Long export) {
            return state.getVariableAsString(export);
        }
    }

    @ObjectiveCName("booleanVariable:")
    static Selector<Boolean> booleanVariable(long variableId) {
        RemoteVariable<Boolean> rv = RemoteVariable.variableDefinition(variableId);
        if (rv.type != RemoteVariable.RemoteVariableType.BOOLEAN) {
            throw new RuntimeException("Can't get boolean selector for " + rv.name);
        }
        return new BooleanVariableSelector(variableId);
    }

    class BooleanVariableSelector extends MappingSelector2<SettingsState, Long, Boolean> {
        private BooleanVariableSelector(long variableId) {
            super(SettingsState.selector, ConstSelector.constant(variableId));
        }

        public Boolean map(SettingsState state, Long export) {
            return state.getVariableAsBoolean(export);
        }
    }

    @ObjectiveCName("intVariable:")
    static Selector<Integer> intVariable(long variableId) {
        RemoteVariable<Integer> rv = RemoteVariable.variableDefinition(variableId);
        if (rv.type != RemoteVariable.RemoteVariableType.INT) {
            throw new RuntimeException("Can't get int selector for " + rv.name);
        }
        return new IntegerVariableSelector(variableId);
    }

    class IntegerVariableSelector extends MappingSelector2<SettingsState, Long, Integer> {
        private IntegerVariableSelector(long variableId) {
            super(SettingsState.selector, ConstSelector.constant(variableId));
        }

        public Integer map(SettingsState state, Long export) {
            return state.getVariableAsInt(export);
        }
    }

    @ObjectiveCName("doubleVariable:")
    static Selector<Double> doubleVariable(long variableId) {
        RemoteVariable<Double> rv = RemoteVariable.variableDefinition(variableId);
        if (rv.type != RemoteVariable.RemoteVariableType.DOUBLE) {
            throw new RuntimeException("Can't get double selector for " + rv.name);
        }
        return new DoubleVariableSelector(variableId);
    }

    class DoubleVariableSelector extends MappingSelector2<SettingsState, Long, Double> {
        private DoubleVariableSelector(long variableId) {
            super(SettingsState.selector, ConstSelector.constant(variableId));
        }

        public Double map(SettingsState state, Long export) {
            return state.getVariableAsDouble(export);
        }
    }

    /**
     * The backend value wins unless it equals DISABLE. In that case the brazeVars value is used:
     * backend 0 with brazeVars 2 gives 2, and backend 1 gives 1 whatever brazeVars holds. Both
     * intVariable calls run when the interface is initialised, so both ids must be defined as INT.
     */
    Selector<Integer> searchLipNoticeOption = MappingSelector.map(
        intVariable(RemoteVariable.SEARCH_LIP_NOTICE),
        intVariable(RemoteVariable.SEARCH_LIP_NOTICE_AVAILABLE),
        (fromBackend, availableFromBraze) -> fromBackend.intValue() == RemoteVariable.SearchLipNoticeOption.DISABLE ? availableFromBraze : fromBackend
    );

    /**
     * A constant map that labels the two definition tables, so they can be read through the
     * selector system.
     */
    Selector definitionsSelector = ConstSelector.constant(ImmutableMap.of(
        "Backend", RemoteVariable.backendVars,
        "Braze", RemoteVariable.brazeVars
    ));
}
