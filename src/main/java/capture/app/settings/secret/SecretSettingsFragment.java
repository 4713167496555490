package capture.app.settings.secret;

import capture.app.App;
import capture.lib.views.settings.secret.SecretSettingsBinderBase;
import capture.lib.views.settings.secret.SecretSettingsMoreBinder;

/**
 * The secret settings screen: test actions, app-setting overrides and tokens, as listed by
 * SecretSettingsMoreBinder.
 */
public class SecretSettingsFragment extends SecretSettingsWithBinderFragment {
    @Override
    String getTitle() {
        return "Secret settings";
    }

    @Override
    SecretSettingsBinderBase createBinder() {
        return new SecretSettingsMoreBinder(this, App.getServiceProvider(requireContext()));
    }
}
