/*
 * Supplies remote variables from Braze feature flags to the RemoteVariablesService base class. A
 * fetch asks Braze to refresh its flags, and while subscribed each FeatureFlagsUpdatedEvent is
 * stored and reported through onVariablesChanged. The typed getters read from the most recently
 * stored event, splitting each variable name into a flag id and a property name. The flag reads
 * depend on an event having been received through the subscription started by
 * startListeningForVariables.
 */
package capture.app.braze;

import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.platform.AppSettingsService;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.services.RemoteVariablesService;

import com.braze.Braze;
import com.braze.events.FeatureFlagsUpdatedEvent;
import com.braze.events.IEventSubscriber;
import com.braze.models.FeatureFlag;
import com.braze.models.IPropertiesObject;

import org.json.JSONException;

public class AndroidRemoteVariablesService extends RemoteVariablesService {

    private final BrazeDelegateImpl brazeDelegate;
    /**
     * Replaced on each update; the getters read only from this latest event.
     */
    private FeatureFlagsUpdatedEvent flagsEvent;
    /**
     * Held in a field so the identical instance can be passed to removeSingleSubscription when
     * listening stops.
     */
    private final IEventSubscriber<FeatureFlagsUpdatedEvent> flagsSubscriber = this::featureFlagsUpdated;

    public AndroidRemoteVariablesService(BrazeDelegateImpl brazeDelegate,
                                         ObjectStore objectStore,
                                         AppSettingsService appSettingsService,
                                         BackendChangeDownloader backendChangeDownloader) {
        super(objectStore, appSettingsService, backendChangeDownloader);
        this.brazeDelegate = brazeDelegate;
    }

    @Override
    protected void fetchBrazeRemoteVariables() {
        getBraze().refreshFeatureFlags();
    }

    @Override
    public void startListeningForVariables() {
        getBraze().subscribeToFeatureFlagsUpdates(flagsSubscriber);
    }

    private Braze getBraze() {
        return brazeDelegate.braze;
    }

    private void featureFlagsUpdated(FeatureFlagsUpdatedEvent event) {
        // The event is stored before notifying, so any reads triggered by onVariablesChanged see
        // the new flags.
        flagsEvent = event;
        onVariablesChanged();
    }

    @Override
    public void stopListeningForVariables() {
        // The same subscriber instance that was subscribed is passed here so Braze can remove it.
        getBraze().removeSingleSubscription(flagsSubscriber, FeatureFlagsUpdatedEvent.class);
    }

    // Names have the form "<featureFlag>.<property>"
    private <T> T getPropertyForName(String name, PropertyGetter<T> getter) throws JSONException {
        // Splits at the first dot, e.g. "promo.enabled" gives flag "promo" and property "enabled",
        // and "a.b.c" gives flag "a" and property "b.c". No dot (-1) or a leading dot (0) is
        // rejected.
        int dotIndex = name.indexOf('.');
        if (dotIndex <= 0) {
            Logger.info("Unsuitable featureFlag name " + name);
            return null;
        }
        String featureName = name.substring(0, dotIndex);
        String propertyName = name.substring(dotIndex + 1);
        var featureFlag = flagsEvent.getFeatureFlag(featureName);
        // An unknown flag id yields null rather than an error.
        if (featureFlag != null) {
            return getter.get(featureFlag, propertyName);
        }
        else {
            return null;
        }
    }

    @Override
    protected Boolean getBooleanForName(String name) throws JSONException {
        return getPropertyForName(name, IPropertiesObject::getBooleanProperty);
    }

    @Override
    protected Integer getIntegerForName(String name) throws JSONException {
        return getPropertyForName(name, (flag, propertyName) -> {
            Number number = flag.getNumberProperty(propertyName);
            // A fractional number is truncated by intValue, e.g. 2.7 becomes 2; a missing property
            // stays null.
            return number != null ? number.intValue() : null;
        });
    }

    @Override
    protected String getStringForName(String name) throws JSONException {
        return getPropertyForName(name, IPropertiesObject::getStringProperty);
    }

    @Override
    protected Double getDoubleForName(String name) throws JSONException {
        return getPropertyForName(name, (flag, propertyName) -> {
            Number number = flag.getNumberProperty(propertyName);
            return number != null ? number.doubleValue() : null;
        });
    }

    /**
     * A dedicated interface lets the getter lambdas throw the checked JSONException, which the
     * standard function interfaces do not allow.
     */
    private interface PropertyGetter<T> {
        T get(FeatureFlag flag, String propertyName) throws JSONException;
    }
}
