// Stand-in for the properties reader that the served Braze 30.4.0 lacks (later Braze versions have it): reads a FeatureFlag's typed properties through 30.4.0's own FeatureFlag getters.
package com.braze.models;

public interface IPropertiesObject {

    static Boolean getBooleanProperty(FeatureFlag flag, String key) {
        return flag.getBooleanProperty(key);
    }

    static String getStringProperty(FeatureFlag flag, String key) {
        return flag.getStringProperty(key);
    }
}
