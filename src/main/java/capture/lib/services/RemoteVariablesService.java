/*
 * Keeps a set of remote variables in the object store in step with the analytics-enabled setting
 * and a subclass-supplied variable source, next to a backend download. As an update-coordinator
 * updater, selectDerivedState records each change of the analytics flag and schedules
 * maybeUpdateBrazeRemoteVariables. When the flag is on, that method clears the setting with id
 * 1335 and copies the variables back in from the source. When it is off, it deletes every defined
 * variable and sets that id to true. Subclasses supply the fetch, listener start and stop, and
 * typed per-name getters, and call onVariablesChanged when their values change. Overrides go to
 * app settings instead.
 */
package capture.lib.services;

import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.state.SettingsState;
import capture.lib.state.derived.RemoteVariable;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;

import org.json.JSONException;

/**
 * A class for updating variables that are defined on our backend server and on Braze
 *
 * Watch for changes in analytics enabled setting
 * If analytics enabled and it wasn't before, then fetch our variables from Braze
 * If analytics not enabled, blow away variables
 */
public abstract class RemoteVariablesService implements UpdateCoordinator.Updater {
    private final ObjectStore objectStore;
    private final AppSettingsService appSettings;
    /**
     * Last analytics-enabled value seen by selectDerivedState; it is null until the first pass,
     * and while it is null maybeUpdateBrazeRemoteVariables does nothing.
     */
    private Boolean isBrazeEnabled;
    private final BackendChangeDownloader backendChangeDownloader;

    protected RemoteVariablesService(ObjectStore objectStore, AppSettingsService appSettings, BackendChangeDownloader backendChangeDownloader) {
        this.objectStore = objectStore;
        this.appSettings = appSettings;
        this.backendChangeDownloader = backendChangeDownloader;
    }

    /**
     * Starts a fetch from the subclass's variable source; it is called on each enable transition
     * and by refresh.
     */
    protected abstract void fetchBrazeRemoteVariables();

    public abstract void startListeningForVariables();
    public abstract void stopListeningForVariables();

    /**
     * getValueAsString picks one of the four typed getters from a variable's type code; a null
     * return means no value, and that variable is then left untouched in the object store.
     */
    protected abstract Integer getIntegerForName(String name) throws JSONException;
    protected abstract String getStringForName(String name) throws JSONException;
    protected abstract Double getDoubleForName(String name) throws JSONException;
    protected abstract Boolean getBooleanForName(String name) throws JSONException;

    /**
     * Returns work only on the first pass or when the flag flips: null then true schedules an
     * update, while true then true returns the noop. The field is set here, before the returned
     * runnable reads it.
     */
    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        boolean isBrazeEnabled = context.select(SettingsState.isAnalyticsEnabledSelector);
        if (this.isBrazeEnabled == null || isBrazeEnabled != this.isBrazeEnabled) {
            this.isBrazeEnabled = isBrazeEnabled;
            return this::maybeUpdateBrazeRemoteVariables;
        }
        return UpdateCoordinator.noop;
    }

    /**
     * Runs the enable/disable step first, whose store work is queued on the executor, and then
     * returns the backend download's result; the enable/disable step's outcome is not part of that
     * result.
     */
    public final AsyncResult updateRemoteVariables() {
        maybeUpdateBrazeRemoteVariables();
        return backendChangeDownloader.updateRemoteVariables();
    }

    /**
     * When enabled, it queues the unblock transaction and then starts a fetch without waiting for
     * that transaction.
     */
    private void maybeUpdateBrazeRemoteVariables() {
        if (isBrazeEnabled == null) {
            return;
        }
        if (isBrazeEnabled) {
            maybeUnblockBrazeRemoteVariables();
            fetchBrazeRemoteVariables();
        } else {
            maybeBlockBrazeRemoteVariables();
        }
    }

    /**
     * Before the first selectDerivedState pass the flag is null, so only the backend download runs
     * here; its failure is logged rather than thrown.
     */
    public void initialize() {
        updateRemoteVariables()
                .logException("failed to update remote variables");
    }

    /**
     * Setting 1335 holding "true" marks the variables as blocked; if it is already set, the
     * transaction returns early, so the deletes run once per disable.
     */
    private void maybeBlockBrazeRemoteVariables() {
        objectStore.runTransactionOnExecutor(
                () -> {
                    SettingObject isBlocked = (SettingObject) objectStore.getObject(1335L);
                    if (isBlocked != null && Boolean.parseBoolean(isBlocked.value)) {
                        return null;
                    }

                    // Each definition's key is also the id of its stored object, so this removes
                    // every copied value before the block flag is written.
                    for (SparseArray.Entry<RemoteVariable> brazeVariable: RemoteVariable.getBrazeVariableDefinitions()) {
                        try {
                            objectStore.deleteObject(brazeVariable.key);
                        } catch (ObjectNotFoundException ignored) {
                            // we don't mind whether it was there before or not, just want to make sure it's gone
                        }
                    }

                    // The flag is written only after all deletes, within the same transaction.
                    SettingObject.updateSetting(objectStore, 1335L, isBlocked, Boolean.toString(true));
                    return null;
                },
                "Making sure braze remote variables are blocked");
    }

    /**
     * The transaction yields true only when it flipped the flag from true to false. Only then are
     * the source's current values copied back, since blocking had deleted them.
     */
    private void maybeUnblockBrazeRemoteVariables() {
        objectStore.runTransactionOnExecutor(
                () -> {
                    SettingObject isBlocked = (SettingObject) objectStore.getObject(1335L);
                    if (isBlocked != null && Boolean.parseBoolean(isBlocked.value)) {
                        SettingObject.updateSetting(objectStore, 1335L, isBlocked, Boolean.toString(false));
                        return true;
                    } else {
                        return false;
                    }
                },
                "Making sure braze remote variables are not blocked"
                ).then(isUnblocked -> {
                    if (isUnblocked) {
                        writeBrazeRemoteVarsToObjectStore();
                    }
                    return null;
                })
                .logException("Error unblocking braze remote vars");
    }

    protected void onVariablesChanged() {
        writeBrazeRemoteVarsToObjectStore();
    }

    private void writeBrazeRemoteVarsToObjectStore() {
        for (SparseArray.Entry<RemoteVariable> entry : RemoteVariable.getBrazeVariableDefinitions()) {
            try {
                String valueString = getValueAsString(entry.value);
                if (valueString == null) {
                    continue;
                }
                // Stores the string form under the definition's key; a null value skipped above
                // leaves any earlier stored value in place.
                RemoteVariable.update(objectStore, entry.key, valueString);
            } catch (Exception e) {
                // Catching per entry lets one bad variable, including one with an unrecognized
                // type code, be logged without stopping the rest.
                Logger.exception(e, "Failed to read remote var " + entry.value.name);
            }
        }
    }

    private String getValueAsString(RemoteVariable remoteVariable) throws JSONException{
        // Type codes map to getters as follows: 3 is integer, 1 is string, 4 is double and 2 is
        // boolean. For example, an integer 7 becomes "7" and true becomes "true".
        switch (remoteVariable.type) {
            case 3:
                Integer intValue = getIntegerForName(remoteVariable.name);
                return intValue == null ? null : Integer.toString(intValue);
            case 1:
                return getStringForName(remoteVariable.name);
            case 4:
                Double doubleValue = getDoubleForName(remoteVariable.name);
                return doubleValue == null ? null : Double.toString(doubleValue);
            case 2:
                Boolean boolValue = getBooleanForName(remoteVariable.name);
                return boolValue == null ? null : Boolean.toString(boolValue);
            default:
                throw new RuntimeException("Unrecognized variable type " + remoteVariable.type);
        }
    }

    /**
     * Overrides are written to app settings under the definition's app-setting name, not to the
     * object store; each overload uses the matching typed setter.
     */
    public void overrideVariable(long key, String value) {
        appSettings.edit().setString(RemoteVariable.variableDefinition(key).appSettingName(), value).apply();
    }

    public void overrideVariable(long key, boolean value) {
        appSettings.edit().setBoolean(RemoteVariable.variableDefinition(key).appSettingName(), value).apply();
    }

    public void overrideVariable(long key, int value) {
        appSettings.edit().setInt(RemoteVariable.variableDefinition(key).appSettingName(), value).apply();
    }

    public void overrideVariable(long key, double value) {
        appSettings.edit().setDouble(RemoteVariable.variableDefinition(key).appSettingName(), value).apply();
    }

    /**
     * Removes whichever typed override was stored under that name.
     */
    public void removeOverride(long key) {
        appSettings.edit().remove(RemoteVariable.variableDefinition(key).appSettingName()).apply();
    }

    /**
     * Fetches directly, without checking the analytics flag the way
     * maybeUpdateBrazeRemoteVariables does.
     */
    public void refresh() {
        fetchBrazeRemoteVariables();
    }
}
