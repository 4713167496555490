/*
 * Drives a welcome checklist. A selector turns the stored completion names, three settings and the
 * pending upload count into five task fractions. Another selector sums those fractions into a
 * progress value. selectDerivedState pushes the progress and fractions to the view when either
 * changes, and always on the first pass after startListeningForUpdates. The Runnable that does
 * this also stores currentProgress, which the overflow menu text and the hide analytics read
 * later. Hiding goes through a menu item, then a confirmation dialog, and finally hide, which
 * writes the onboarding stage setting.
 */
package capture.lib.views.gamified;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.SettingsState;
import capture.lib.state.SyncState;
import capture.lib.state.derived.SettingSelector;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.misc.SnackbarBinder;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.Set;

public class GamifiedOnboardingBinder extends BaseUpdatingViewBinder {

    /**
     * Matching against the stored setting uses name(), so renaming a constant stops it matching
     * values already saved in the set.
     */
    public enum Completion {
        TAB_ME,
        TAB_ALBUMS,
        TAB_PHOTOS,
        PHOTO_EDIT_START,
        PHOTO_EDIT_COMPLETE,
        ALBUM_CREATE,
        ALBUM_SHARE,
        FREE_UP_SPACE_OPEN,
        FREE_UP_SPACE_COMPLETE,
    }

    /**
     * Produces five fractions in this fixed order: explore, edit, albums, backup, free up space.
     * For backup, 30 pending of backupTotalCount 120 gives 1 - 0.25 = 0.75. A pending count of 0
     * gives 0 unless backupComplete is true. With the default total of -1 and 5 pending, 1 - (5 /
     * -1) = 6 is clamped to 1.0.
     */
    private static final Selector<double[]> completionsSelector = MappingSelector.map(
            SettingsState.appSettingStringSet("gamifiedOnboardingCompletions"),
            SettingSelector.setting(1181L, false),
            SettingSelector.setting(1232L, false),
            SettingSelector.setting(1185L, -1),
            SyncState.pendingOrPreparingUploadFilesCountSelector,
            (completions, backupEnabled, backupComplete, backupTotalCount, pendingUploadCount) -> new double[]{
                    // explore:
                    completion(completions, Completion.TAB_ME, Completion.TAB_ALBUMS, Completion.TAB_PHOTOS),
                    // edit:
                    completion(completions, Completion.PHOTO_EDIT_START, Completion.PHOTO_EDIT_COMPLETE),
                    // albums:
                    completion(completions, Completion.ALBUM_CREATE, Completion.ALBUM_SHARE),
                    // backup:
                    !backupEnabled ? 0.0 : (
                            backupComplete ? 1.0 : (pendingUploadCount > 0
                                    ? Math.min(1.0, Math.max(0.0, 1.0 - (double) pendingUploadCount / backupTotalCount))
                                    : 0.0)
                    ),
                    // free up space:
                    completion(completions, Completion.FREE_UP_SPACE_OPEN, Completion.FREE_UP_SPACE_COMPLETE)
            }
    );

    /**
     * Sums only the positive fractions and scales by 20, so five fully done tasks give 100. For
     * example, explore at 2/3 plus edit at 1 gives 1.667 × 20 = 33.3, which rounds to 33.
     */
    public static final Selector<Integer> overallProgressSelector = MappingSelector.map(completionsSelector, percentages -> {
        double overall = 0.0;
        for (double p : percentages) {
            if (p > 0) {
                overall += p;
            }
        }
        return (int) Math.round(overall * 20.0);
    });


    private final GamifiedOnboardingView view;
    private final SnackbarBinder snackbarBinder;
    private final Analytics analytics;
    private final AppSettingsService appSettingsService;
    private final DialogDisplayer dialogDisplayer;
    /**
     * Forces the next selection to push to the view even when nothing changed. It also marks that
     * welcomeOpen analytics is still due for this listening session.
     */
    private boolean updateOnce = true;
    /**
     * Last progress value pushed to the view. getHideText and hide read it, and it stays 0 until
     * the first push.
     */
    private int currentProgress;

    public GamifiedOnboardingBinder(GamifiedOnboardingView view, UpdateCoordinator updateCoordinator,
                                    SnackbarBinder snackbarBinder, Analytics analytics, AppSettingsService appSettingsService,
                                    DialogDisplayer dialogDisplayer) {
        super(updateCoordinator);
        this.view = view;
        this.snackbarBinder = snackbarBinder;
        this.analytics = analytics;
        this.appSettingsService = appSettingsService;
        this.dialogDisplayer = dialogDisplayer;
    }

    /**
     * Returns the share of the given tasks found in the set. With TAB_ME and TAB_PHOTOS present
     * out of three ids, it returns 2/3 ≈ 0.667. Every call site passes at least two ids, so the
     * divisor is never zero.
     */
    private static double completion(Set<String> completions, Completion... ids) {
        double complete = 0.0;
        for (Completion id : ids) {
            if (completions.contains(id.name())) {
                complete += 1.0;
            }
        }
        return complete / (double) ids.length;
    }

    public void onOverflowTap() {
        snackbarBinder.dismiss();
        // The menu item id 1 must match the case handled in onOverflowChoice. The snackbar is
        // dismissed first so it does not sit over the menu.
        dialogDisplayer.showMenu(
                DialogDisplayer.NO_MENU_HEADER,
                this::onOverflowChoice,
                new DialogDisplayer.MenuItem[]{new DialogDisplayer.MenuItem(getHideText(), 1, 8, "welcome_overflow_hide")}
        );
    }

    private String getHideText() {
        // Once progress reaches 100 the wording changes to the continue variant. Both the menu
        // item and the dialog title use this text.
        return CaptureStrings.getString(currentProgress >= 100 ? "Welcome_ContinueOnMyOwn" : "Welcome_GetStartedOnMyOwn");
    }

    private void onOverflowChoice(int id) {
        switch (id) {
            case 1:
                // Hiding happens only through this dialog's confirm callback, never directly from
                // the menu choice.
                dialogDisplayer.showDialog(
                        getHideText(),
                        CaptureStrings.getString("Welcome_Hide_Confirmation_Text"),
                        DialogDisplayer.Button.DeleteCancel,
                        CaptureStrings.getString("Generic_Hide"),
                        CaptureStrings.getString("Generic_Cancel"),
                        this::hide
                );
                break;
        }
    }

    public void hide() {
        // Reports the last pushed progress, then stores stage 2 through the settings editor.
        analytics.backend().welcomeHide(currentProgress);
        appSettingsService.edit()
                .setInt("gamifiedOnboardingStage", 2)
                .apply();
    }

    @Override
    public void startListeningForUpdates() {
        // Resetting here makes every restart of listening push the current state once and send
        // welcomeOpen again.
        updateOnce = true;
        super.startListeningForUpdates();
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        Integer completedTasks = selectorContext.select(overallProgressSelector);
        final int progressPercentage = completedTasks;
        // The previous values default to 0 and an empty array when there is no earlier selection.
        Integer prevCompletedTasks = selectorContext.selectPrev(overallProgressSelector, 0);

        double[] completedTaskIds = selectorContext.select(completionsSelector);
        double[] prevCompletedTaskIds = selectorContext.selectPrev(completionsSelector, new double[0]);

        // Pushes on the first pass, when the rounded total changes, or when any task fraction
        // changes even if the rounded total does not.
        if (updateOnce || !Objects.equal(completedTasks, prevCompletedTasks) || !Arrays.equals(completedTaskIds, prevCompletedTaskIds)) {
            return () -> {
                view.setProgressPercentage(progressPercentage);
                view.setCompletedTasks(completedTaskIds);
                if (updateOnce) {
                    analytics.backend().welcomeOpen(progressPercentage);
                }
                // Cleared only after the analytics check, so welcomeOpen fires at most once per
                // listening session.
                updateOnce = false;
                currentProgress = progressPercentage;
            };
        }

        return UpdateCoordinator.noop;
    }
}
