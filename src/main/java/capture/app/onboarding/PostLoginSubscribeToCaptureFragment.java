/*
 * Builds the post-login screen that asks the user to subscribe. onCreateView gets a binder from
 * the app's service provider, inflates the layout and sends the help, see-subscriptions and
 * continue-without-subscription taps to that binder. The binder answers through the view
 * interface: it sets the step text, opens the help link, or lays the no-subscription popup over
 * the screen. On views no taller than 1920, the table cells get a tighter padding.
 */
package capture.app.onboarding;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import capture.app.App;
import capture.app.R;
import capture.app.util.NavigationUtil;
import capture.app.util.ViewUtil;
import capture.lib.views.onboarding.PostLoginSubscribeToCaptureBinder;
import capture.lib.views.onboarding.PostLoginSubscribeToCaptureView;

public class PostLoginSubscribeToCaptureFragment extends PostLoginFragmentBase implements PostLoginSubscribeToCaptureView {
    public static final String FRAGMENT_TAG_NO_SUBSCRIPTION = "noSubscriptionFragment";
    PostLoginSubscribeToCaptureBinder binder;

    private TextView onboardingStep;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binder = App.getServiceProvider(this).createPostLoginSubscribeToCaptureBinder(this);
        View view = inflater.inflate(R.layout.fragment_post_login_subscribe_to_capture, container, false);
        view.setOnClickListener(v -> { /* Prevent click through */ });

        maybeShiftUpChildViews(view);

        view.findViewById(R.id.help).setOnClickListener(v -> binder.onHelpTapped());

        view.findViewById(R.id.see_subscriptions).setOnClickListener(v -> binder.onSeeSubscriptionsTapped());

        view.findViewById(R.id.continue_without_subscription).setOnClickListener(v -> binder.onContinueWithoutSubscriptionTapped());


        // This lookup comes before setOnboardingStep, so setOnboardingStepText already has a view
        // to write to if the binder calls it during that call.
        onboardingStep = view.findViewById(R.id.step_x_of_y);
        binder.setOnboardingStep();

        return view;
    }

    @Override
    public void setOnboardingStepText(String stepText) {
        ViewUtil.setText(onboardingStep, stepText);
    }

    /**
     * The base class adjusts the view first. This override then only shrinks the table's cell
     * padding.
     */
    protected void maybeShiftUpChildViews(View view) {
        super.maybeShiftUpChildViews(view);

        int viewHeight = getViewHeight();

        // The check is inclusive. A height of 1920 gets the compact padding; 1921 keeps the
        // layout's own padding.
        if (viewHeight <= 1920) {
            TableLayout tableLayout = view.findViewById(R.id.table);
            for (int i = 0; i < tableLayout.getChildCount(); i++) {
                // Only TableRow children have cells to pad. Any other child of the table is left
                // alone.
                if (!(tableLayout.getChildAt(i) instanceof TableRow)) {
                    continue;
                }

                TableRow row = (TableRow) tableLayout.getChildAt(i);
                for (int ii = 0; ii < row.getChildCount(); ii++) {
                    // Sets 4 dp, converted to pixels, on all four sides of every cell in the row.
                    int paddingSize = ViewUtil.getPxFromDp(getContext(), 4);
                    row.getChildAt(ii).setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
                }
            }
        }
    }

    @Override
    public void showHelp() {
        // The FAQ address comes from the binder as a string and is parsed into a Uri before it is
        // opened.
        NavigationUtil.openUri(requireActivity(), Uri.parse(binder.getWelcomeFaqLink()));
    }

    @Override
    public void showNoSubscriptionPopup() {
        // The popup is added to the overlay container rather than replacing anything, so this
        // screen stays underneath it. The tag lets the popup be found again by name.
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(
                        android.R.animator.fade_in,
                        android.R.animator.fade_out
                )
                .add(R.id.container_overlay, new PostLoginNoSubscriptionPopupFragment(), FRAGMENT_TAG_NO_SUBSCRIPTION)
                .commit();
    }
}
