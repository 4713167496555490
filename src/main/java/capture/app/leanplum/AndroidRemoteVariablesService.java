/*
 * Backs the lib's RemoteVariablesService with Leanplum. The define overloads register default
 * values through Var.define, the typed getters read current values by dotted name, and the start
 * and stop methods attach and detach one shared callback that passes change notifications on to
 * onVariablesChanged. The lib's fetch hook is routed to
 * LeanplumDelegateImpl.maybeForceContentUpdate.
 */
package capture.app.leanplum;

import capture.lib.objectstore.ObjectStore;
import capture.lib.platform.AppSettingsService;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.services.RemoteVariablesService;

import com.leanplum.Leanplum;
import com.leanplum.Var;
import com.leanplum.callbacks.VariablesChangedCallback;

public class AndroidRemoteVariablesService extends RemoteVariablesService {

    /**
     * Kept in a field so that stopListeningForVariables removes the very object that
     * startListeningForVariables registered.
     */
    private final VariablesChangedCallback variablesChangedCallback = new VariablesChangedCallback() {
        @Override
        public void variablesChanged() {
            AndroidRemoteVariablesService.this.onVariablesChanged();
        }
    };

    public AndroidRemoteVariablesService(ObjectStore objectStore, AppSettingsService appSettingsService, BackendChangeDownloader backendChangeDownloader) {
        super(objectStore, appSettingsService, backendChangeDownloader);
    }

    protected void fetchLeanplumRemoteVariables() {
        LeanplumDelegateImpl.maybeForceContentUpdate();
    }

    /**
     * The lib's fetch hook; this variant's variables come from Leanplum.
     */
    @Override
    protected void fetchBrazeRemoteVariables() {
        fetchLeanplumRemoteVariables();
    }

    @Override
    public void startListeningForVariables() {
        Leanplum.addVariablesChangedHandler(variablesChangedCallback);
    }

    @Override
    public void stopListeningForVariables() {
        Leanplum.removeVariablesChangedHandler(variablesChangedCallback);
    }

    protected void define(String name, boolean value) {
        Var.define(name, value);
    }

    protected void define(String name, int value) {
        Var.define(name, value);
    }

    protected void define(String name, String value) {
        Var.define(name, value);
    }

    protected void define(String name, double value) {
        Var.define(name, value);
    }

    @Override
    protected Boolean getBooleanForName(String name) {
        // A null result passes through the cast, while a stored value of another type makes the
        // cast throw ClassCastException; the other typed getters behave the same way.
        return (Boolean) objectForName(name);
    }

    @Override
    protected Integer getIntegerForName(String name) {
        return (Integer) objectForName(name);
    }

    @Override
    protected String getStringForName(String name) {
        return (String) objectForName(name);
    }

    @Override
    protected Double getDoubleForName(String name) {
        return (Double) objectForName(name);
    }

    private Object objectForName(String name) {
        // The name is split on literal dots, so "a.b.c" becomes the path a, b, c. The escape
        // matters because an unescaped dot is a regex that matches every character, which would
        // leave no components at all.
        return Leanplum.objectForKeyPathComponents(name.split("\\."));
    }
}
