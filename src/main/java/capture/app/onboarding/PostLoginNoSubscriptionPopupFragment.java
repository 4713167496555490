/*
 * Shows a popup for users without a subscription, offering to continue without one or to
 * reconsider. Both choices go to the binder, and dismiss removes the popup with a fade when it is
 * called.
 */
package capture.app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import capture.app.App;
import capture.app.R;
import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.views.onboarding.PostLoginNoSubscriptionBinder;
import capture.lib.views.onboarding.PostLoginNoSubscriptionView;

public class PostLoginNoSubscriptionPopupFragment extends Fragment implements PostLoginNoSubscriptionView {
    private PostLoginNoSubscriptionBinder binder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ServiceProvider serviceProvider = App.getServiceProvider(this);
        binder = serviceProvider.createPostLoginNoSubscriptionBinder(this);

        View v = inflater.inflate(R.layout.fragment_no_subscription, container, false);
        // The root listener absorbs taps so they do not reach the screen underneath the overlay.
        v.setOnClickListener(view -> {
            // Consume touch
        });
        v.findViewById(R.id.continue_without_subscription).setOnClickListener(view -> {
            // Neither button closes the popup here; closing waits for dismiss.
            binder.onNoSubscriptionTapped();
        });
        v.findViewById(R.id.reconsider).setOnClickListener(view -> {
            binder.onReconsiderTapped();
        });

        return v;
    }

    @Override
    public void dismiss() {
        // A failure while removing the popup, including requireActivity throwing after detach, is
        // logged instead of crashing.
        try {
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .remove(this)
                    .commit();
        }
        catch(Exception e) {
            Logger.error("Failed to close the Help me choose dialog!");
        }
    }
}
