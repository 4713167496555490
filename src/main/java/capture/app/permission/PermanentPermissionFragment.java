/*
 * Shows a screen that sends the user to the system settings for unused-app restrictions, with
 * wording picked by the Device value given to newInstance. newInstance stores the device in the
 * argument bundle, onCreate reads it back, and onViewCreated wires the buttons and fills the
 * description and learn-more texts from CaptureStrings keys. The learn-more overlay is shown and
 * hidden in place without leaving the screen. The "not now" and "go to settings" buttons log a tap
 * through a lazily fetched BackendAnalytics and then pop this fragment off the back stack.
 */
package capture.app.permission;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.IntentCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import capture.app.App;
import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.analytics.BackendAnalytics;

public class PermanentPermissionFragment extends Fragment {
  /**
   * Each constant selects its own pair of description and learn-more string keys in onViewCreated.
   */
  public enum Device {Samsung, SonyAndroid12, SonyAndroid13, Others}

  private static final String ARG_DEVICE = "device";

  /**
   * Read from the arguments in onCreate, so it stays null when the fragment was built without
   * newInstance.
   */
  private Device device;
  private BackendAnalytics backendAnalytics;
  private View learnMoreOverlay;

  public PermanentPermissionFragment() {
  }

  /**
   * Putting the device in the arguments rather than a field lets it survive the fragment being
   * recreated by the system.
   */
  public static PermanentPermissionFragment newInstance(Device device) {
    PermanentPermissionFragment fragment = new PermanentPermissionFragment();
    Bundle args = new Bundle();
    args.putSerializable(ARG_DEVICE, device);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      device = (Device) getArguments().get(ARG_DEVICE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_permanent_permission, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    View notNowButton = view.findViewById(R.id.not_now_button);
    TextView descriptionText = view.findViewById(R.id.description_text);
    TextView learnMoreText = view.findViewById(R.id.learn_more_text);
    Button goToSettingsButton = view.findViewById(R.id.go_to_settings);
    Button learnMoreButton = view.findViewById(R.id.learn_more_button);
    Button learnMoreCloseButton = view.findViewById(R.id.learn_more_close_button);
    // Kept as a field only so the two click handlers below can show and hide the same view.
    learnMoreOverlay = view.findViewById(R.id.learn_more_overlay);

    learnMoreButton.setOnClickListener(v -> {
      learnMoreOverlay.setVisibility(View.VISIBLE);
      getBackendAnalytics().askPermanentPermissionLearnMoreTap();
    });

    learnMoreCloseButton.setOnClickListener(v -> {
      learnMoreOverlay.setVisibility(View.GONE);
    });

    notNowButton.setOnClickListener(v -> {
      getBackendAnalytics().askPermanentPermissionNotNowTap();
      dismiss();
    });

    goToSettingsButton.setOnClickListener(v -> {
      // Builds the settings intent for this app's own package, so the screen opens on this app's
      // restriction settings.
      startActivityForResult(
          IntentCompat.createManageUnusedAppRestrictionsIntent(getContext(), getContext().getPackageName()),
          33333333);
      getBackendAnalytics().askPermanentPermissionGoToSettingsTap();
      // The tap is logged before dismissing, so it is recorded even when dismiss does nothing.
      dismiss();
    });

    switch (device) {
      case Samsung:
        ViewUtil.setText(descriptionText, CaptureStrings.getString("Settings_Permanent_Permission_Description_Samsung"));
        ViewUtil.setText(learnMoreText, CaptureStrings.getString("Settings_Permanent_Permission_Learn_More_Samsung"));
        break;
      case SonyAndroid12:
        ViewUtil.setText(descriptionText, CaptureStrings.getString("Settings_Permanent_Permission_Description_Sony_Android12"));
        ViewUtil.setText(learnMoreText, CaptureStrings.getString("Settings_Permanent_Permission_Learn_More_Sony_Android12"));
        break;
      case SonyAndroid13:
        ViewUtil.setText(descriptionText, CaptureStrings.getString("Settings_Permanent_Permission_Description_Sony_Android13"));
        ViewUtil.setText(learnMoreText, CaptureStrings.getString("Settings_Permanent_Permission_Learn_More_Sony_Android13"));
        break;
      case Others:
        ViewUtil.setText(descriptionText, CaptureStrings.getString("Settings_Permanent_Permission_Description_Default"));
        ViewUtil.setText(learnMoreText, CaptureStrings.getString("Settings_Permanent_Permission_Learn_More_Default"));
        break;
    }
  }

  /**
   * Pops only while an activity is attached and the fragment is resumed; a tap at any other time
   * leaves the back stack unchanged.
   */
  private void dismiss() {
    FragmentActivity activity = getActivity();
    if (activity != null && isResumed()) {
      activity.getSupportFragmentManager().popBackStack();
    }
  }

  /**
   * Fetched on first use and then cached, so the service provider is asked at most once per
   * fragment instance.
   */
  private BackendAnalytics getBackendAnalytics() {
    if (backendAnalytics == null) {
      backendAnalytics = App.getServiceProvider(this).getBackendAnalytics();
    }
    return backendAnalytics;
  }
}
