// Stand-in for the Leanplum SDK's ActionContext (not served): the argument values of a running message template, read by name; tracking from it is dropped like Leanplum.track.
package com.leanplum;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

public class ActionContext {

    private final String actionName;
    private final ActionArgs args;

    ActionContext(String actionName, ActionArgs args) {
        this.actionName = actionName;
        this.args = args;
    }

    public Object objectNamed(String name) {
        return args == null ? null : args.valueNamed(name);
    }

    public String stringNamed(String name) {
        Object value = objectNamed(name);
        return value == null ? null : value.toString();
    }

    /** Missing values read as false. */
    public boolean booleanNamed(String name) {
        Object value = objectNamed(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /** Missing or non-numeric values read as null. */
    public Number numberNamed(String name) {
        Object value = objectNamed(name);
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value == null) {
            return null;
        }
        try {
            return Double.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Opens a file argument; null when it is unset or the file cannot be opened. */
    public InputStream streamNamed(String name) {
        String path = stringNamed(name);
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** Runs the action that the argument names, if one is defined. */
    public void runActionNamed(String name) {
        String target = stringNamed(name);
        if (target != null) {
            Leanplum.runAction(target);
        }
    }

    /**
     * The value is not passed on, unlike the SDK, which tracks it with the event.
     */
    public void track(String event, double value, Map<String, ?> params) {
        Leanplum.track(event, params);
    }

    public void trackMessageEvent(String event, double value, String info, Map<String, ?> params) {
        Leanplum.track(event, params);
    }
}
