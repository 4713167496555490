/*
 * Declares the client-side experiments, each defined by a backend variable key plus sampling,
 * assignment and optional abort rules expressed as selectors that ClientExperimentUpdater
 * evaluates. Each constant also builds three more selectors: one for its stored group, one for the
 * backend override setting under its variable name, and one for whether that group is above 1.
 * Group values share one int space: 0 means not part of the test, and the negative constants are
 * markers rather than real groups.
 */
package capture.lib.state.derived;

import capture.lib.redux.ConstSelector;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.util.TimeUtil;

import java.util.Random;
import java.util.regex.Pattern;

public enum ClientExperiment {
    /**
     * Random assignment rules are built once, when the enum initialises. Each constant's group
     * value is therefore fixed for the process: here either 1 or 2.
     */
    FREE_UP_SPACE_FROM_STATUS_CARD("ce.free_up_space_from_status_card", ClientExperimentUpdater.samplingRuleNewSignups, assignmentRuleRandomEqualChanceWithGroupCount(2)),

    /**
     * Always assigns group 2, but aborts for users whose quota is positive and below 10 GB.
     */
    GAMIFIED_ONBOARDING("ce.gamified_onboarding", ClientExperimentUpdater.samplingRuleNewSignups, assignmentRuleAlwaysTestGroup(), ClientExperimentUpdater.abortRuleLessThan10GBQuota),

    TUTORIAL_LATER("ce.tutorial_later", ClientExperimentUpdater.samplingRuleNewSignups, assignmentRuleRandomEqualChanceWithGroupCount(2)),

    NO_OVERLAY_ON_UNSYNCED_PHOTOS_FOR_NEW_USERS("ce.no_overlay_on_unsynced_photos_for_new_users", ClientExperimentUpdater.samplingRuleNewSignups, assignmentRuleRandomEqualChanceWithGroupCount(2)),

    TIP_ON_EMPTY_FAVORITE_FILTER("ce.tip_on_empty_favorite_filter", ClientExperimentUpdater.samplingRuleNewSignups, assignmentRuleRandomEqualChanceWithGroupCount(2)),

    SHOW_FASTSCROLLER_HIDE_BUTTON("ce.show_fastscroller_hide_button", ClientExperimentUpdater.samplingRuleNewSignups, assignmentRuleRandomEqualChanceWithGroupCount(2)),

    /**
     * Eligible only when the iOS selector is true and the new-signup rule also says eligible.
     */
    FEATURE_TUTORIAL("ce.feature_tutorial", ClientExperimentUpdater.andRule(DeviceState.isIosSelector, ClientExperimentUpdater.samplingRuleNewSignups), assignmentRuleRandomEqualChanceWithGroupCount(2)),;

    public static final int GROUP_UNASSIGNED = -1;
    public static final int GROUP_TEST_ABORTED = -2;
    public static final int GROUP_NOT_PART_OF_TEST = 0;
    /**
     * Backend override markers use the same integer range as group numbers, so they must not clash
     * with real groups.
     */
    public static final int BACKEND_OVERRIDE_ENROLLMENT_STOPPED = -3;
    public static final int BACKEND_OVERRIDE_NONE = -4;

    public final String backendVariable;

    final Selector samplingRule;
    final Selector assignmentRule;
    final Selector abortRule;
    public final Selector<Integer> groupSelector;
    final Selector backendOverrideSelector;
    public final Selector<Boolean> isExperimentalGroupSelector;

    /**
     * Experiments without their own abort rule get a constant-false one and therefore never abort.
     */
    ClientExperiment(String backendVariable, Selector samplingRule, Selector assignmentRule) {
        this(backendVariable, samplingRule, assignmentRule, ConstSelector.constant(false));
    }

    ClientExperiment(String backendVariable, Selector samplingRule, Selector assignmentRule, Selector abortRule) {
        this.samplingRule = samplingRule;
        this.assignmentRule = assignmentRule;
        this.abortRule = abortRule;

        // A malformed key throws from the enum constructor, which fails class initialisation on
        // first use of ClientExperiment.
        if (!Pattern.matches("ce\\.[a-z0-9_]+", backendVariable)) {
            throw new IllegalArgumentException("Backend variable key for cheap experiment must start with \"ce.\" and be snake case");
        }
        this.backendVariable = backendVariable;
        this.groupSelector = MappingSelector.map(SettingsState.selector,settingsState -> settingsState.getClientExperimentGroup(this));
        // Reads as BACKEND_OVERRIDE_NONE until ClientExperimentUpdater.updateBackendOverrides
        // stores a value under this key.
        this.backendOverrideSelector = SettingsState.appSetting(backendVariable, BACKEND_OVERRIDE_NONE);
        // Group 1 counts as not experimental. With two random groups, only group 2 makes this
        // true; sentinels and 0 are also false.
        this.isExperimentalGroupSelector = MappingSelector.map(groupSelector, group -> group > 1);
    }

    /**
     * Example: TUTORIAL_LATER gives "CE.SS.TUTORIAL_LATER".
     */
    public String secretSettingsKey() {
        return "CE.SS." + name();
    }

    /**
     * Settings key where ClientExperimentUpdater stores the assigned group, e.g.
     * "CE.TUTORIAL_LATER".
     */
    public String assignmentKey() {
        return "CE." + name();
    }

    private static Selector assignmentRuleRandomEqualChanceWithGroupCount(int groupCount) {
        // nextInt(groupCount) + 1 yields a group from 1 to groupCount inclusive; with 2 that means
        // 1 or 2.
        return ConstSelector.constant(new Random().nextInt(groupCount) + 1);
    }

    private static Selector assignmentRuleBadgeForUnseenMemoryCards() {

        // Drawn once when the rule is built, so the same number picks the group on every
        // evaluation.
        double random = new Random().nextDouble();
        return MappingSelector.map(
                SettingSelector.setting(1130L, false),
                SettingsState.loginTimeInSecondsSelector,
                (badgeEnabled, loginTimeInSeconds) -> {
                    // Badge users logged in under a day ago split evenly across groups 1–3;
                    // everyone else goes 80/10/10 to groups 4, 5 and 6. For example, 0.85 gives
                    // group 5.
                    if (badgeEnabled && TimeUtil.daysAgo(loginTimeInSeconds) < 1) {
                        if (random < 1.0 / 3) {
                            return 1;
                        } else if (random < 2.0 / 3) {
                            return 2;
                        } else {
                            return 3;
                        }
                    } else {
                        if (random < 0.8) {
                            return 4;
                        } else if (random < 0.9) {
                            return 5;
                        } else {
                            return 6;
                        }
                    }
                }
        );
    }

    private static Selector assignmentRuleAlwaysTestGroup() {
        return ConstSelector.constant(2);
    }

}
