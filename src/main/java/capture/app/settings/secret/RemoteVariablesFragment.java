/*
 * Screen titled for overriding remote variables, whose binder comes from the app's service
 * provider; leaving the screen refreshes the remote variables.
 */
package capture.app.settings.secret;

import capture.app.App;
import capture.lib.views.settings.secret.RemoteVariablesBinder;
import capture.lib.views.settings.secret.SecretSettingsBinderBase;

public class RemoteVariablesFragment extends SecretSettingsWithBinderFragment {
    @Override
    String getTitle() {
        return "Override remote variables";
    }

    @Override
    SecretSettingsBinderBase createBinder() {
        return App.getServiceProvider(requireContext()).createRemoteVariablesBinder(this);
    }

    @Override
    public void onPause() {
        // The cast holds because createBinder always builds the binder through
        // createRemoteVariablesBinder, so any edits are applied whenever the fragment pauses.
        super.onPause();
        ((RemoteVariablesBinder) binder).refreshRemoteVariables();
    }
}
