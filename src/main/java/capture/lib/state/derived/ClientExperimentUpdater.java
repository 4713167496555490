/*
 * Turns the sampling rules of every ClientExperiment into persisted group assignments, working in
 * two phases. selectDerivedState compares each rule with its previous value and records pending
 * writes in a shared map. It then returns a Runnable that applies them to app settings, or a no-op
 * when there are none. A change to a decided result assigns a group through the assignment rule,
 * or 0 when ineligible, stopped by the backend, or aborted. Enrolled users whose abort rule fires
 * are moved to GROUP_TEST_ABORTED. updateBackendOverrides separately mirrors remote ce.* variables
 * into settings.
 */
package capture.lib.state.derived;

import capture.lib.logger.Logger;
import capture.lib.platform.AppSettings;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.SettingsState;
import capture.lib.util.MiscUtil;
import capture.lib.util.Pair;
import capture.lib.util.TimeUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientExperimentUpdater implements UpdateCoordinator.Updater {

    private static final long GB = 1024L * 1024L * 1024L;

    /**
     * Waits until the user is logged in and setting 1503 is true. It then returns eligible only if
     * setting 1130 is on and login was less than a day ago.
     */
    static final Selector samplingRuleNewSignups = MappingSelector.map(
            SettingsState.isLoggedInSelector,
            SettingSelector.setting(1130L, false),
            SettingsState.loginTimeInSecondsSelector,
            SettingSelector.setting(1503L, false),
            (isLoggedIn, badgeEnabled, loginTimeInSeconds, memoriesEverUnlocked) -> {
                if (isLoggedIn && memoriesEverUnlocked) {
                    if (badgeEnabled && TimeUtil.daysAgo(loginTimeInSeconds) < 1) {
                        return SampleResult.ELIGIBLE;
                    } else {
                        return SampleResult.INELIGIBLE;
                    }
                }
                return SampleResult.NOT_READY_TO_DECIDE;
            });

    /**
     * Never returns INELIGIBLE; it stays NOT_READY_TO_DECIDE until both conditions hold.
     */
    static final Selector samplingRuleLoggedIn = MappingSelector.map(
            SettingsState.isLoggedInSelector,
            SettingSelector.setting(1503L, false),
            (isLoggedIn, memoriesEverUnlocked) -> {
                if (isLoggedIn && memoriesEverUnlocked) {
                    return SampleResult.ELIGIBLE;
                } else {
                    return SampleResult.NOT_READY_TO_DECIDE;
                }
            });

    /**
     * A quota of 0, the default when unset, never aborts. Example: 5 GB gives true and 20 GB gives
     * false.
     */
    static final Selector abortRuleLessThan10GBQuota = MappingSelector.map(
            SettingSelector.setting(1080L, 0L),
            (quota) -> quota > 0 && quota < 10 * GB);

    public enum SampleResult {
        NOT_READY_TO_DECIDE,
        ELIGIBLE,
        INELIGIBLE,
    }


    /**
     * The sampling result wins: only when it is ELIGIBLE does the boolean selector decide between
     * ELIGIBLE and INELIGIBLE.
     */
    static Selector andRule(Selector clvRuleSelector, Selector samplingRuleSelector) {
        return MappingSelector.map(
                clvRuleSelector,
                samplingRuleSelector,
                (clvRule, samplingRule) -> {
                    switch ((SampleResult) samplingRule) {
                        case NOT_READY_TO_DECIDE:
                            return SampleResult.NOT_READY_TO_DECIDE;
                        case INELIGIBLE:
                            return SampleResult.INELIGIBLE;
                        default:
                            if ((Boolean) clvRule) {
                                return SampleResult.ELIGIBLE;
                            } else {
                                return SampleResult.INELIGIBLE;
                            }
                    }
                });
    }

    /**
     * Written by selectDerivedState and read by the Runnable it returns, which refers to this
     * field and not a copy. The Runnable must therefore run before the next selectDerivedState
     * call clears it.
     */
    private final HashMap<ClientExperiment, Pair<SampleResult, Integer>> updatesByExperiment = new HashMap<>(ClientExperiment.values().length);
    private final AppSettingsService appSettingsService;

    public ClientExperimentUpdater(AppSettingsService appSettingsService) {
        this.appSettingsService = appSettingsService;
    }

    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        updatesByExperiment.clear();
        for (int i = 0; i < ClientExperiment.values().length; i++) {
            ClientExperiment experiment = ClientExperiment.values()[i];
            SampleResult sampleResult = (SampleResult) context.select(experiment.samplingRule);
            SampleResult prevSampleResult = (SampleResult) context.selectPrev(experiment.samplingRule);
            // Acts only on a change to a decided result. For example, NOT_READY_TO_DECIDE to
            // ELIGIBLE triggers assignment, while ELIGIBLE to ELIGIBLE falls through to the abort
            // check.
            if (sampleResult != prevSampleResult && sampleResult != SampleResult.NOT_READY_TO_DECIDE) {
                int state = (Integer) context.select(experiment.backendOverrideSelector);
                int assignedGroup = ClientExperiment.GROUP_NOT_PART_OF_TEST;
                // A stopped-enrollment override or an active abort rule keeps an eligible user at
                // group 0 instead of running the assignment rule.
                if (sampleResult == SampleResult.ELIGIBLE && state != ClientExperiment.BACKEND_OVERRIDE_ENROLLMENT_STOPPED && !(Boolean) context.select(experiment.abortRule)) {
                    assignedGroup = (Integer) context.select(experiment.assignmentRule);
                }
                updatesByExperiment.put(experiment, Pair.makePair(sampleResult, assignedGroup));
            } else {
                // Abort check for users already in a group; a group of 0 or below is left as it
                // is.
                int currentGroup = context.select(experiment.groupSelector);
                if (currentGroup > ClientExperiment.GROUP_NOT_PART_OF_TEST && (Boolean) context.select(experiment.abortRule)) {
                    updatesByExperiment.put(experiment, Pair.makePair(SampleResult.INELIGIBLE, ClientExperiment.GROUP_TEST_ABORTED));
                }
            }
        }

        // Returning the shared no-op avoids handing back an empty Runnable when nothing changed.
        if (updatesByExperiment.isEmpty()) {
            return UpdateCoordinator.noop;
        }

        return () -> {
            for (Map.Entry<ClientExperiment, Pair<SampleResult, Integer>> entry : updatesByExperiment.entrySet()) {
                ClientExperiment experiment = entry.getKey();
                switch (entry.getValue().first) {
                    case NOT_READY_TO_DECIDE:
                        break;
                    case ELIGIBLE:
                        maybeAssignGroup(experiment, entry.getValue().second);
                        break;
                    case INELIGIBLE:
                        // An abort overwrites any stored group directly, unlike maybeAssignGroup,
                        // which never replaces an existing value.
                        if (entry.getValue().second == ClientExperiment.GROUP_TEST_ABORTED) {
                            appSettingsService.edit()
                                    .setInt(experiment.assignmentKey(), ClientExperiment.GROUP_TEST_ABORTED)
                                    .apply();
                        } else {
                            maybeAssignGroup(experiment, ClientExperiment.GROUP_NOT_PART_OF_TEST);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Writes only when nothing is stored under the key yet, so the first assignment sticks.
     * Negative groups are stored without a log line.
     */
    private void maybeAssignGroup(ClientExperiment experiment, int group) {
        final String key = experiment.assignmentKey();
        if (!appSettingsService.containsKey(key)) {
            if (group > 0) {
                Logger.info("Enrolled in ClientExperiment " + experiment.name() + " in group " + group);
            } else if (group == 0) {
                Logger.info("Not eligible for ClientExperiment " + experiment.name());
            }

            appSettingsService.edit()
                    .setInt(key, group)
                    .apply();
        }
    }

    public List<RemoteVariable<?>> updateBackendOverrides(List<RemoteVariable<?>> vars) {

        // A null list is returned as null with no settings touched.
        if (vars == null) {
            return null;
        }
        boolean changesMade = false;
        // Starts with every experiment; ones found in vars are taken out, and the rest have their
        // override key removed below.
        final Set<ClientExperiment> noBackendState = EnumSet.allOf(ClientExperiment.class);
        final AppSettings.Editor editor = appSettingsService.edit();

        for (RemoteVariable var : vars) {
            ClientExperiment experiment = null;
            String name = var.name;
            for (ClientExperiment ce : ClientExperiment.values()) {
                if (ce.backendVariable.equals(name)) {
                    experiment = ce;
                    break;
                }
            }

            if (experiment != null) {
                String value = var.valueAsString();
                noBackendState.remove(experiment);
                // "unavailable" or "disabled" in any case becomes 0, and exactly "stop_enrollment"
                // becomes -3. Anything else is parsed as an integer, so "2" gives 2.
                if (MiscUtil.anyOf(value.toLowerCase(), new String[] {"unavailable", "disabled"})) {
                    value = Integer.toString(ClientExperiment.GROUP_NOT_PART_OF_TEST);
                } else if ("stop_enrollment".equals(value)) {
                    value = Integer.toString(ClientExperiment.BACKEND_OVERRIDE_ENROLLMENT_STOPPED);
                }
                int newVal;
                try {
                    newVal = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    Logger.warning("Incorrect number format when parsing client experiment override value: " + value);
                    // An unparsable value is treated as if the backend sent nothing, so its stored
                    // override is removed below.
                    noBackendState.add(experiment);
                    continue;
                }
                // -1 is the comparison default, and unchanged values are not rewritten.
                if (newVal != appSettingsService.getInt(experiment.backendVariable, -1)) {
                    Logger.debug("Client experiment override from backend with group: " + newVal);
                    editor.setInt(experiment.backendVariable, newVal);
                    changesMade = true;
                }
            }
        }
        for (ClientExperiment experiment : noBackendState) {
            // Every experiment without a backend variable sets changesMade, so apply runs whenever
            // at least one is missing, even if its key was never stored.
            editor.remove(experiment.backendVariable);
            changesMade = true;
        }
        if (changesMade) {
            editor.apply();
        }
        // Returns the same list it received.
        return vars;
    }
}
