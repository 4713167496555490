/*
 * Extends the settings view with change listeners, access to an Editor, and a way to detach from
 * the backing store. ProxyAppSettingsService forwards every call to whichever service its
 * AtomicReference currently holds, reading the reference anew on each call.
 * unlinkFromUnderlyingSettings swaps that target for an in-memory FakeAppSettingsService filled
 * from the current settings map and returns the former service, so later reads and edits through
 * the proxy no longer reach the old store.
 */
package capture.lib.platform;

import capture.lib.testplatform.FakeAppSettingsService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public interface AppSettingsService extends AppSettings {

    interface ChangeListener {
        void appSettingsChanged(AppSettings appSettings);
    }

    void addChangeListener(ChangeListener listener);
    void removeChangeListener(ChangeListener listener);

    AppSettings getSettings();

    Editor edit();

    /** Replaces the underlying settings with an in-memory copy and returns the previous service. */
    AppSettingsService unlinkFromUnderlyingSettings();

    /**
     * Callers that keep a reference to this proxy see the swap made by
     * unlinkFromUnderlyingSettings without being handed a new object.
     */
    class ProxyAppSettingsService implements AppSettingsService {

        /**
         * Read once per forwarded call, so a call already under way when the target is swapped
         * finishes on the old service.
         */
        private AtomicReference<AppSettingsService> service;

        public ProxyAppSettingsService(AppSettingsService service) {
            this.service = new AtomicReference<>(service);
        }

        @Override
        public void addChangeListener(ChangeListener listener) {
            // Registration goes to the target present at this moment, so through the proxy a
            // listener belongs to whichever service was current when it was added.
            service.get().addChangeListener(listener);
        }

        @Override
        public void removeChangeListener(ChangeListener listener) {
            service.get().removeChangeListener(listener);
        }

        @Override
        public AppSettings getSettings() {
            return service.get().getSettings();
        }

        @Override
        public Editor edit() {
            return service.get().edit();
        }

        @Override
        public AppSettingsService unlinkFromUnderlyingSettings() {
            AppSettingsService oldService = service.get();
            // The copy is taken from asMap at this moment, so values written to the old service
            // afterwards do not appear in it. Listeners added before the swap stay registered on
            // the returned old service, not on the copy.
            service.set(new FakeAppSettingsService(oldService.getSettings().asMap()));
            return oldService;
        }

        @Override
        public String getString(String key, String defaultValue) {
            return service.get().getString(key, defaultValue);
        }

        @Override
        public Set getStringSet(String key, Set defaultValue) {
            return service.get().getStringSet(key, defaultValue);
        }

        @Override
        public Map getMap(String key, Map defaultValue) {
            return service.get().getMap(key, defaultValue);
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return service.get().getBoolean(key, defaultValue);
        }

        @Override
        public int getInt(String key, int defaultValue) {
            return service.get().getInt(key, defaultValue);
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return service.get().getLong(key, defaultValue);
        }

        @Override
        public double getDouble(String key, double defaultValue) {
            return service.get().getDouble(key, defaultValue);
        }

        @Override
        public Map asMap() {
            return service.get().asMap();
        }

        @Override
        public boolean containsKey(String key) {
            return service.get().containsKey(key);
        }
    }
}
