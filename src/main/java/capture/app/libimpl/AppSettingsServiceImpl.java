/*
 * Exposes app settings stored in the private SharedPreferences file "appPreferences". Reads go to
 * a snapshot of all entries that is rebuilt whenever the preferences change, and each rebuilt
 * snapshot is then sent to registered listeners. Writes go through EditorImpl, a thin wrapper
 * around SharedPreferences.Editor that encodes maps as JSON strings and doubles as strings. After
 * unlinkFromUnderlyingSettings, change callbacks are ignored and edits are no longer applied, so
 * the last snapshot stays in place. settingsLock guards only the snapshot reference, and the
 * listener list is guarded by its own monitor.
 */
package capture.app.libimpl;

import android.content.Context;
import android.content.SharedPreferences;

import capture.lib.platform.AppSettings;
import capture.lib.platform.AppSettingsService;
import capture.lib.util.SafeTypeConverter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AppSettingsServiceImpl implements AppSettingsService, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Guarded by synchronizing on the list itself; see add, remove and notify.
     */
    private final ArrayList<ChangeListener> listeners;

    private final SharedPreferences sharedPrefs;
    /**
     * Guards reads and the replacement of the settings reference; the snapshot object itself is
     * never changed after it is built.
     */
    private final Object settingsLock = new Object();
    /**
     * Once set it is never cleared; it is checked both by the change callback and by every
     * editor's apply and commit.
     */
    private final AtomicBoolean unlinked = new AtomicBoolean();
    private AppSettingsImpl settings;

    public AppSettingsServiceImpl(Context context) {
        this.listeners = new ArrayList<>();
        sharedPrefs = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        // The first snapshot is taken before the listener is registered, so getters work right
        // after construction.
        settings = new AppSettingsImpl(sharedPrefs.getAll());
        // SharedPreferences keeps only a weak reference to registered listeners, so this service
        // must stay strongly reachable to keep receiving updates.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Receives the snapshot just built in onSharedPreferenceChanged, so every listener in one
     * delivery sees the same values.
     */
    private void notifyChanges(AppSettings settings) {
        synchronized (listeners) {
            // Listeners run while the list lock is held, so a listener that adds or removes
            // listeners from another thread blocks until delivery ends. Calling add or remove on
            // the same thread inside the callback takes effect from the next delivery, since
            // delivery iterates over a copy of the list.
            for (ChangeListener listener : new ArrayList<>(listeners)) {
                listener.appSettingsChanged(settings);
            }
        }
    }

    @Override
    public AppSettings getSettings() {
        synchronized (settingsLock) {
            // Returns the current snapshot object; a caller that keeps it will not see later
            // changes, because each change builds a new object instead of updating this one.
            return settings;
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        synchronized (settingsLock) {
            // Each getter below reads the current snapshot under settingsLock, so a call sees
            // either the old or the new snapshot and never a mix of the two.
            return settings.getString(key, defaultValue);
        }
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        synchronized (settingsLock) {
            return settings.getStringSet(key, defaultValue);
        }
    }

    @Override
    public Map<String, Object> getMap(String key, Map<String, Object> defaultValue) {
        synchronized (settingsLock) {
            return settings.getMap(key, defaultValue);
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        synchronized (settingsLock) {
            return settings.getBoolean(key, defaultValue);
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        synchronized (settingsLock) {
            return settings.getInt(key, defaultValue);
        }
    }
    @Override
    public long getLong(String key, long defaultValue) {
        synchronized (settingsLock) {
            return settings.getLong(key, defaultValue);
        }
    }

    public float getFloat(String key, float defaultValue) {
        synchronized (settingsLock) {
            return settings.getFloat(key, defaultValue);
        }
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        synchronized (settingsLock) {
            return settings.getDouble(key, defaultValue);
        }
    }

    @Override
    public Map<String, Object> asMap() {
        synchronized (settingsLock) {
            return settings.asMap();
        }
    }

    @Override
    public boolean containsKey(String key) {
        synchronized (settingsLock) {
            return settings.containsKey(key);
        }
    }

    @Override
    public AppSettings.Editor edit() {
        // Each call wraps a fresh platform editor. Its writes show up in getters only after apply
        // or commit fires the change callback and the snapshot is rebuilt.
        return new EditorImpl(sharedPrefs.edit());
    }

    @Override
    public AppSettingsService unlinkFromUnderlyingSettings() {
        // The flag is set before unregistering, so a callback arriving during the unregister
        // already returns early.
        unlinked.set(true);
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(unlinked.get()) return;

        AppSettingsImpl newSettings;
        synchronized (settingsLock) {
            // The whole snapshot is rebuilt from getAll whatever key changed; listeners are
            // notified after the lock is released.
            newSettings = settings = new AppSettingsImpl(sharedPrefs.getAll());
        }
        notifyChanges(newSettings);
    }

    /**
     * Setters return this for chaining, and all writes stay pending in the wrapped editor until
     * apply or commit.
     */
    private final class EditorImpl implements AppSettings.Editor {

        final SharedPreferences.Editor editor;

        EditorImpl(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public AppSettings.Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public AppSettings.Editor setString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        @Override
        public AppSettings.Editor setStringSet(String key, Set<String> value) {
            // Stores an immutable copy, so later changes to the caller's set do not reach the
            // stored value; Guava's copyOf rejects null elements with a NullPointerException.
            editor.putStringSet(key, ImmutableSet.copyOf(value));
            return this;
        }

        @Override
        public AppSettings.Editor setMap(String key, Map<String, Object> value) {
            // Maps are stored as JSON text under the key, for example {"a":1} becomes the string
            // {"a":1}, and getMap parses them back with Jackson.
            JSONObject asJson = new JSONObject(value);
            editor.putString(key, asJson.toString());
            return this;
        }

        @Override
        public AppSettings.Editor setBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        @Override
        public AppSettings.Editor setInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        @Override
        public AppSettings.Editor setLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public AppSettings.Editor setFloat(String key, float value) {
            editor.putFloat(key, value);
            return this;
        }

        @Override
        public AppSettings.Editor setDouble(String key, double value) {
            editor.putString(key, String.valueOf(value));
            return this;
        }

        @Override
        public AppSettings.Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        @Override
        public void apply() {
            if(!unlinked.get()) {
                // After unlinking, pending edits are silently dropped instead of written.
                editor.apply();
            }
        }

        @Override
        public void commit() {
            if(!unlinked.get()) {
                // commit writes synchronously, and the boolean success result from the platform
                // editor is ignored.
                editor.commit();
            }
        }

    }

    /**
     * Read-only view over the map from one getAll call, with typed getters that fall back to the
     * given default when a key is missing.
     */
    private static final class AppSettingsImpl implements AppSettings {

        final Map<String, ?> settings;

        AppSettingsImpl(Map<String, ?> settings) {
            this.settings = settings;
        }

        @Override
        public String getString(String key, String defaultValue) {
            final Object v = settings.get(key);
            if (null == v) {
                return defaultValue;
            } else if (v instanceof String) {
                return ((String) v);
            }
            // Non-string values are converted with String.valueOf, so a stored int 5 is returned
            // as "5".
            return String.valueOf(v);
        }

        @Override
        public Set<String> getStringSet(String key, Set<String> defaultValue) {
            final Object v = settings.get(key);
            if (v == null) {
                return defaultValue;
            } else if (!(v instanceof Set)) {
                throw new IllegalStateException("Non-set stored as set in AppSettingsService");
            }
            //noinspection unchecked
            return new HashSet<>((Set<String>) v);
        }

        @Override
        public Map<String, Object> getMap(String key, Map<String, Object> defaultValue) {
            final Object v = settings.get(key);
            if (v == null) {
                return defaultValue;
            } else if (!(v instanceof String)) {
                throw new IllegalStateException("Non-map stored as map in AppSettingsService");
            }
            try {
                //noinspection unchecked
                return new ObjectMapper().readValue((String)v, Map.class);
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Failed to parse a hash map in AppSettingsService for " + v + ": " + e.getMessage());
            }
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return SafeTypeConverter.toBoolean(settings.get(key), defaultValue);
        }

        @Override
        public int getInt(String key, int defaultValue) {
            return SafeTypeConverter.toInt(settings.get(key), defaultValue);
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return SafeTypeConverter.toLong(settings.get(key), defaultValue);
        }

        public float getFloat(String key, float defaultValue) {
            return SafeTypeConverter.toFloat(settings.get(key), defaultValue);
        }

        @Override
        public double getDouble(String key, double defaultValue) {
            return SafeTypeConverter.toDouble(settings.get(key), defaultValue);
        }

        @Override
        public Map<String, Object> asMap() {
            // Copies the snapshot into a new HashMap, so changes to the returned map do not touch
            // the snapshot.
            return new HashMap<>(settings);
        }

        @Override
        public boolean containsKey(String key) {
            return settings.containsKey(key);
        }

    }

}
