package capture.lib.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic key/value map with getter/setter methods for tracking miscellaneous state needed for some
 * backend analytics events that cannot easily be deduced.  To add/remove/modify state, add a
 * StateKey entry and provide public getter/setter methods.  By convention, values should be
 * "popped" from the map as they are used/read.
 */
public class BackendAnalyticsState {

    private enum StateKey {
        ALBUM_OPEN_COMING_FROM,
    }

    /**
     * A single share context is active at a time, and TIMELINE is the default.
     */
    public enum ShareContext {
        TIMELINE,
        SLIDESHOW,
        INSTANTS,
        COLLECTION
    }

    private Map stateMap = new HashMap();

    private ShareContext shareContext = ShareContext.TIMELINE;

    public void setAlbumOpenComingFrom(String comingFrom) {
        stateMap.put(StateKey.ALBUM_OPEN_COMING_FROM, comingFrom);
    }

    /**
     * Reading removes the value, so a second call without a new set returns "unknown".
     */
    public String albumOpenComingFrom() {
        return pop(StateKey.ALBUM_OPEN_COMING_FROM, "unknown");
    }

    public ShareContext getShareContext() {
        return shareContext;
    }

    /**
     * Turning any share mode off resets to TIMELINE, even if a different mode was active at the
     * time.
     */
    public void setSlideshowShareActive(boolean isActive) {
        if (isActive) {
            shareContext = ShareContext.SLIDESHOW;
        } else {
            shareContext = ShareContext.TIMELINE;
        }
    }

    public void setInstantsShareActive(boolean isActive) {
        if (isActive) {
            shareContext = ShareContext.INSTANTS;
        } else {
            shareContext = ShareContext.TIMELINE;
        }
    }

    public void setCollectionShareActive(boolean isActive) {
        if (isActive) {
            shareContext = ShareContext.COLLECTION;
        } else {
            shareContext = ShareContext.TIMELINE;
        }
    }

    public boolean isSlideshowShareActive() {
        return shareContext == ShareContext.SLIDESHOW;
    }

    // Get value by key and remove it from map, or return default value if none found.
    @SuppressWarnings("SameParameterValue")
    private String pop(StateKey key, String defaultValue) {
        Object value = stateMap.remove(key);
        return value instanceof String ? (String) value : defaultValue;
    }

}
