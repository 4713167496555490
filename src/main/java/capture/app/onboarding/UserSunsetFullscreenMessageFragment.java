/*
 * Shows a full-screen notice with three actions, manage storage, learn more and not now, each sent
 * to a binder. The binder answers by navigating, replacing the support line or closing the
 * fragment. The fragment listens for binder updates only while it is resumed, and it reports the
 * notice as seen on each resume.
 */
package capture.app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import capture.app.App;
import capture.app.R;
import capture.app.deeplink.AndroidNavigator;
import capture.app.util.ViewUtil;
import capture.lib.deeplink.Navigator;
import capture.lib.views.onboarding.UserSunsetFullscreenMessageBinder;
import capture.lib.views.onboarding.UserSunsetFullscreenMessageView;

public class UserSunsetFullscreenMessageFragment extends Fragment implements UserSunsetFullscreenMessageView {
    UserSunsetFullscreenMessageBinder binder;
    TextView messageSupportLine;
    private Navigator navigator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binder = App.getServiceProvider(this)
                .createUserSunsetFullscreenMessageBinder(this);

        // The navigator wraps the activity that is current when the view is created, and the
        // navigation callbacks below go through it.
        navigator = new AndroidNavigator(getActivity());

        View view = inflater.inflate(R.layout.fragment_user_sunset_fullscreen_message, container, false);
        view.setOnClickListener(v -> { /* Prevent click through */ });

        messageSupportLine = view.findViewById(R.id.message_support_line);
        // Starts with plain text from a string resource. The binder may later replace it through
        // setMessageSupportLine, which renders HTML.
        ViewUtil.setText(
                messageSupportLine,
                getString(R.string.FullscreenBackendMessageTemplate_UserShutdownSweden_Message)
        );

        ((Button) view.findViewById(R.id.give_access)).setOnClickListener(v-> {
            binder.onGoToManageStorageTapped();
        });

        ((Button) view.findViewById(R.id.learn_more)).setOnClickListener(v -> {
            binder.onGoToLearnMoreTapped();
        });

        ((TextView) view.findViewById(R.id.not_now)).setOnClickListener(v -> {
            binder.onNotNowTapped();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening starts before the notice is marked seen, so updates that follow that call
        // reach this view.
        binder.startListeningForUpdates();
        binder.onDialogSeen();
    }

    @Override
    public void onPause() {
        super.onPause();
        binder.stopListeningForUpdates();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Normal teardown passes through onPause first, so this is usually a second stop call on
        // the binder.
        binder.stopListeningForUpdates();
    }

    @Override
    public void goToManageStorage() {
        navigator.goToBuyMoreStorage();
    }

    @Override
    public void setMessageSupportLine(String messageSupportLine) {
        ViewUtil.setTextFromHtml(this.messageSupportLine, messageSupportLine);
    }

    @Override
    public void goToSunsetLandingWeb() {
        navigator.browseUrl(binder.learnMoreUrl());
    }

    @Override
    public void close() {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so there is nothing to remove from.
        if (activity == null) return;

        activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
    }
}
