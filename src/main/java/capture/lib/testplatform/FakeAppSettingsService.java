package capture.lib.testplatform;

import capture.lib.platform.AppSettings;
import capture.lib.platform.AppSettingsService;
import capture.lib.util.SafeTypeConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FakeAppSettingsService implements AppSettingsService {
	/**
	 * Shared by every instance and bumped once for each one whose initial values lack the key, so
	 * two such instances in one run get different serials (0, then 1).
	 */
	private static int loginSerial;
	private final AppSettingsImpl appSettings;
	private final ArrayList<AppSettingsService.ChangeListener> listeners = new ArrayList<>();
	
	/**
	 * A sentinel no caller can store, so a removal can be recorded in the same change map as
	 * ordinary values and told apart from them, null included.
	 */
	private static final Object deletePlaceholder = new Object();
	
	public FakeAppSettingsService(Map intialValues) {
		// The caller's map is copied before the key is added, so a map passed in is never
		// modified.
		if (!intialValues.containsKey("loginSerial")) {
			intialValues = new HashMap(intialValues);
			intialValues.put("loginSerial", loginSerial++);
		}
		this.appSettings = new AppSettingsImpl(intialValues);
	}
	
	@Override
	public synchronized String getString(String key, String defVal) {
		return appSettings.getString(key, defVal);
	}
	
	@Override
	public synchronized Set getStringSet(String key, Set defVal) {
		return appSettings.getStringSet(key, defVal);
	}

	@Override
	public synchronized Map getMap(String key, Map defVal) {
		return appSettings.getMap(key, defVal);
	}
	
	@Override
	public synchronized boolean getBoolean(String key, boolean defVal) {
		return appSettings.getBoolean(key, defVal);
	}
	
	@Override
	public synchronized int getInt(String key, int defVal) {
		return appSettings.getInt(key, defVal);
	}
	
	@Override
	public synchronized long getLong(String key, long defVal) {
		return appSettings.getLong(key, defVal);
	}
	
	@Override
	public synchronized double getDouble(String key, double defVal) {
		return appSettings.getDouble(key, defVal);
	}
	
	@Override
	public Map asMap() {
		return appSettings.asMap();
	}
	
	@Override
	public boolean containsKey(String key) {
		return appSettings.containsKey(key);
	}
	
	@Override
	public AppSettingsService unlinkFromUnderlyingSettings() {
		// Returns null rather than another service.
		return null;
	}
	
	@Override
	public synchronized void addChangeListener(AppSettingsService.ChangeListener changeListener) {
		// Registering the same listener twice has no effect, so it is notified once per update.
		if (!listeners.contains(changeListener)) {
			listeners.add(changeListener);
		}
	}
	
	@Override
	public synchronized void removeChangeListener(AppSettingsService.ChangeListener changeListener) {
		listeners.remove(changeListener);
	}
	
	@Override
	public synchronized AppSettings getSettings() {
		// A snapshot whose values map is copied, so later edits to this service do not show up in
		// it.
		return appSettings.copy();
	}
	
	@Override
	public synchronized AppSettings.Editor edit() {
		return new EditorImpl();
	}
	
	private synchronized void update(EditorImpl editor) {
		// Clearing runs before the changes, so values set after clear() on the same editor
		// survive: clear().setInt("a", 1) leaves only "a".
		if (editor.clearAll) {
			appSettings.values.clear();
		}
		
		// The change map holds only the keys this editor set or removed, so other stored values
		// are left as they are.
		for (Map.Entry e : (Set<Map.Entry>) editor.changes.entrySet()) {
			if (e.getValue() == deletePlaceholder) {
				appSettings.values.remove(e.getKey());
			}
			else {
				appSettings.values.put(e.getKey(), e.getValue());
			}
		}
		
		// Listeners are iterated over a copy, so one may add or remove listeners from inside its
		// callback without a ConcurrentModificationException; each gets the live settings object,
		// not a copy.
		for (AppSettingsService.ChangeListener l : new ArrayList<>(listeners)) {
			l.appSettingsChanged(appSettings);
		}
	}
	
	/**
	 * Not static, so apply and commit can call the outer update. It holds no lock of its own;
	 * setters only touch this editor's change map.
	 */
	private class EditorImpl implements AppSettings.Editor {
		/**
		 * Keyed by setting name; a later set or remove for the same key replaces the earlier
		 * entry, so the last call wins.
		 */
		final HashMap changes;
		boolean clearAll;
		
		EditorImpl() {
			this.changes = new HashMap();
		}
		
		@Override
		public AppSettings.Editor clear() {
			// Drops any earlier edits; clearAll then empties the store on update.
			changes.clear();
			clearAll = true;
			return this;
		}
		
		@Override
		public AppSettings.Editor setString(String key, String value) {
			changes.put(key, value);
			return this;
		}
		
		@Override
		public AppSettings.Editor setStringSet(String key, Set value) {
			changes.put(key, value);
			return this;
		}

		@Override
		public AppSettings.Editor setMap(String key, Map value) {
			changes.put(key, value);
			return this;
		}
		
		@Override
		public AppSettings.Editor setBoolean(String key, boolean value) {
			changes.put(key, value);
			return this;
		}
		
		@Override
		public AppSettings.Editor setInt(String key, int value) {
			changes.put(key, value);
			return this;
		}
		
		@Override
		public AppSettings.Editor setLong(String key, long value) {
			changes.put(key, value);
			return this;
		}
		
		@Override
		public AppSettings.Editor setDouble(String key, double value) {
			changes.put(key, value);
			return this;
		}
		
		@Override
		public AppSettings.Editor remove(String key) {
			changes.put(key, deletePlaceholder);
			return this;
		}
		
		@Override
		public void apply() {
			update(this);
		}
		
		@Override
		public void commit() {
			update(this);
		}
	}
	
	private static final class AppSettingsImpl implements AppSettings {
		final HashMap values;

		AppSettingsImpl(Map values) {
			this.values = new HashMap(values);
		}

		@Override
		public String getString(String key, String defVal) {
			// Any value of the wrong type is handed to SafeTypeConverter along with the default,
			// instead of being cast directly.
			return (String) SafeTypeConverter.defaultIfTypeMismatch(values.get(key), defVal);
		}

		@Override
		public Set getStringSet(String key, Set defVal) {
			Object value = values.get(key);
			// An absent key and a non-Set value both yield the default; a stored Set is returned
			// as the stored object.
			if (!(value instanceof Set))
				return defVal;
			
			return (Set)value;
		}

		@Override
		public Map getMap(String key, Map defVal) {
			Object value = values.get(key);
			if (!(value instanceof Map))
				return defVal;
			
			return (Map)value;
		}
		
		@Override
		public boolean getBoolean(String key, boolean defVal) {
			return SafeTypeConverter.toBoolean(values.get(key), defVal);
		}
		
		@Override
		public int getInt(String key, int defVal) {
			return SafeTypeConverter.toInt(values.get(key), defVal);
		}
		
		@Override
		public long getLong(String key, long defVal) {
			return SafeTypeConverter.toLong(values.get(key), defVal);
		}
		
		@Override
		public double getDouble(String key, double defVal) {
			return SafeTypeConverter.toDouble(values.get(key), defVal);
		}
		
		@Override
		public Map asMap() {
			// A shallow copy: callers can change the returned map without touching stored values,
			// but sets or maps stored as values are shared.
			return new HashMap(values);
		}

		@Override
		public boolean containsKey(String key) {
			return values.containsKey(key);
		}

		AppSettingsImpl copy() {
			return new AppSettingsImpl(values);
		}
	}
}
