package capture.app.settings.secret;

import capture.app.App;
import capture.lib.views.settings.secret.SecretSettingsBinderBase;
import capture.lib.views.settings.secret.SecretSettingsMoreBinder;

/**
 * The secret settings screen: test actions, app-setting overrides and tokens, as listed by
 * SecretSettingsMoreBinder. Once it has been opened, the toolbars' long press opens it too
 * (SecretSettingsActivator).
 */
public class SecretSettingsFragment extends SecretSettingsWithBinderFragment {
    @Override
    String getTitle() {
        return "Secret settings";
    }

    @Override
    SecretSettingsBinderBase createBinder() {
        App.getServiceProvider(requireContext()).getAppSettingsService().edit().setBoolean("secretSettingsHasBeenOpen", true).apply();
        return new SecretSettingsMoreBinder(this, App.getServiceProvider(requireContext()));
    }
}
