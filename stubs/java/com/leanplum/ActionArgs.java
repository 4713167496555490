// Stand-in for the Leanplum SDK's ActionArgs (not served): the named arguments of a message template with their default values.
package com.leanplum;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionArgs {

    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public <T> ActionArgs with(String name, T defaultValue) {
        defaults.put(name, defaultValue);
        return this;
    }

    /** A file argument; its value is the file's path. */
    public ActionArgs withFile(String name, String defaultFilename) {
        defaults.put(name, defaultFilename);
        return this;
    }

    /** An action argument; its value names the action to run. */
    public ActionArgs withAction(String name, String defaultActionName) {
        defaults.put(name, defaultActionName);
        return this;
    }

    Object valueNamed(String name) {
        return defaults.get(name);
    }
}
