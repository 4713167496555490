/*
 * Settings actions: Initialize carries the initial settings map together with the platform
 * AppSettings, an API key string and a JSON reader factory. SetAppSettings later replaces only the
 * AppSettings.
 */
package capture.lib.actions;

import capture.lib.json.JsonReaderFactory;
import capture.lib.platform.AppSettings;
import capture.lib.redux.Action;
import capture.lib.util.SparseArray;

public class SettingsActions {
    public static final class Initialize implements Action {
        public final SparseArray settings;
        public final AppSettings appSettings;
        public final String apiKey;
        public final JsonReaderFactory jsonReaderFactory;

        /**
         * All four values are stored as passed, with no null checks and no freezing, unlike
         * SyncActions.Initialize.
         */
        public Initialize(final SparseArray settings, final AppSettings appSettings, final String apiKey, final JsonReaderFactory jsonReaderFactory) {
            this.settings = settings;
            this.appSettings = appSettings;
            this.apiKey = apiKey;
            this.jsonReaderFactory = jsonReaderFactory;
        }
    }

    public static final class SetAppSettings implements Action {
        public final AppSettings appSettings;

        public SetAppSettings(final AppSettings appSettings) {
            this.appSettings = appSettings;
        }
    }
}
