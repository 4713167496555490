/*
 * Shows the welcome tab: five task cards that open help dialogs, a completion badge per task, a
 * progress gauge, an intro line and a hide button. The fragment passes itself as the view to a
 * binder from the service provider. While listening between onResume and onPause, the binder sends
 * progress and per-task completion back through setProgressPercentage and setCompletedTasks. The
 * overflow and hide buttons forward their taps to the binder.
 */
package capture.app.welcome;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import capture.app.App;
import capture.app.R;
import capture.app.TabFragment;
import capture.app.util.SnackbarDelegate;
import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.ServiceProvider;
import capture.lib.util.MathUtil;
import capture.lib.views.gamified.GamifiedOnboardingBinder;
import capture.lib.views.gamified.GamifiedOnboardingView;

public class WelcomeFragment extends TabFragment implements GamifiedOnboardingView {

    /**
     * Fetched in onCreate, which runs before onCreateView uses it to build the binder.
     */
    ServiceProvider serviceProvider;
    GamifiedOnboardingBinder binder;

    TextView hideButton;
    ImageView[] completionIcons;
    TextView introTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceProvider = App.getServiceProvider(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_welcome, container, false);
        SnackbarDelegate snackbarDelegate = new SnackbarDelegate(view, R.dimen.tab_height);
        // Built here and used from onResume, which runs after the view exists, so it is set before
        // listening starts.
        binder = serviceProvider.createGamifiedOnboardingBinder(this, snackbarDelegate);
        View toolbar = view.findViewById(R.id.welcome_toolbar);
        toolbar.findViewById(R.id.toolbar_button_overflow).setOnClickListener(x -> binder.onOverflowTap());

        view.findViewById(R.id.card_open_tabs).setOnClickListener(x ->
            showHelp(CaptureStrings.getString("Welcome_VisitMeAlbumsAndPhotos"), CaptureStrings.getString("Welcome_VisitMeAlbumsAndPhotos_Help")));
        view.findViewById(R.id.card_edit_photo).setOnClickListener(x ->
                showHelp(CaptureStrings.getString("Welcome_EditPhoto"), CaptureStrings.getString("Welcome_EditPhoto_Help")));
        view.findViewById(R.id.card_share_album).setOnClickListener(x ->
                showHelp(CaptureStrings.getString("Welcome_CreateAlbumAndShare"), CaptureStrings.getString("Welcome_CreateAlbumAndShare_Help")));
        view.findViewById(R.id.card_backup_photos).setOnClickListener(x ->
                showHelp(CaptureStrings.getString("Welcome_BackUpAllPhotos"), CaptureStrings.getString("Welcome_BackUpAllPhotos_Help_Phone")));
        view.findViewById(R.id.card_free_up_space).setOnClickListener(x ->
                showHelp(CaptureStrings.getString("Welcome_FreeUpSpace_Phone"), CaptureStrings.getString("Welcome_FreeUpSpace_Help")));

        // Order matters: entry i of the array passed to setCompletedTasks is shown on the icon at
        // index i.
        completionIcons = new ImageView[] {
                view.findViewById(R.id.icon_open_tabs),
                view.findViewById(R.id.icon_edit_photo),
                view.findViewById(R.id.icon_share_album),
                view.findViewById(R.id.icon_backup_photos),
                view.findViewById(R.id.icon_free_up_space),
        };

        introTextView = view.findViewById(R.id.intro_text_view);
        hideButton = view.findViewById(R.id.hide_button);
        hideButton.setOnClickListener(x -> binder.hide());
        return view;
    }

    private void showHelp(String title, String message) {
        // Shows one OK button labelled with the Generic_GotIt string; a failure of the dialog
        // result is only logged with the given message.
        serviceProvider.createDialogDisplayer().showDialog(
                title, message,
                DialogDisplayer.Button.Ok, CaptureStrings.getString("Generic_GotIt"), null, null)
            .logException("Error showing help text");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates arrive only while resumed; the stop call in onPause pairs with this.
        binder.startListeningForUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        binder.stopListeningForUpdates();
    }

    @Override
    public void setModal(String albumId) {

    }

    @Override
    protected void scrollToTop() {

    }

    @Override
    public void setScrollTargetId(long itemId) {

    }

    @Override
    public void setProgressPercentage(int percentage) {
        ImageView progressBar = getView().findViewById(R.id.progress_widget);
        // Widget mode keeps the blue colour and appends a percent sign. A new drawable is made on
        // each call because ProgressDrawable fixes its value at construction.
        progressBar.setImageDrawable(new ProgressDrawable(getContext(), percentage, false, true));
        if (percentage >= 100) {
            introTextView.setText(CaptureStrings.getString("Welcome_Outro"));
            // Visibility changes, and layout is requested, only when the state actually differs,
            // so repeated updates at the same level cause no relayout.
            if (hideButton.getVisibility() != View.VISIBLE) {
                hideButton.setVisibility(View.VISIBLE);
                getView().requestLayout();
            }
        } else {
            introTextView.setText(CaptureStrings.getString("Welcome_Intro"));
            if (hideButton.getVisibility() != View.GONE) {
                hideButton.setVisibility(View.GONE);
                getView().requestLayout();
            }
        }
    }

    @Override
    public void setCompletedTasks(double[] completions) {
        for (int i = 0; i < completions.length; i++) {
            // A badge is replaced only when its value differs per MathUtil.equals, since
            // CompletionDrawable cannot change in place. Each index must lie within
            // completionIcons.
            if (!MathUtil.equals(completions[i], getCompletion(i))) {
                ImageView imageView = completionIcons[i];
                imageView.setImageDrawable(new CompletionDrawable(getContext(), completions[i]));
            }
        }
    }

    private double getCompletion(int index) {
        Drawable icon;
        // Returns the shown fraction, or -1 when the index is out of range or the icon has no
        // CompletionDrawable yet. An icon without a badge therefore counts as changed for any
        // fraction other than -1.
        if (index >= 0 && index < completionIcons.length && (icon = completionIcons[index].getDrawable()) instanceof CompletionDrawable) {
            return ((CompletionDrawable)icon).getCompletion();
        }
        return -1;
    }
}
