// Stand-in for the Leanplum engagement SDK (not served): contacts no server; keeps the settings, user, state, variables, actions and an inbox (always empty, as no server fills it) in memory and calls the registered handlers on the calling thread.
package com.leanplum;

import android.content.Context;

import com.leanplum.callbacks.ActionCallback;
import com.leanplum.callbacks.VariablesChangedCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Leanplum {

    private static final LeanplumInbox inbox = new LeanplumInbox();
    private static final List<VariablesChangedCallback> variablesChangedHandlers =
            new CopyOnWriteArrayList<>();
    private static final Map<String, Object> variables = new HashMap<>();
    private static final Map<String, Action> actions = new HashMap<>();
    private static final Map<String, Object> userAttributes = new HashMap<>();

    private static volatile boolean started;
    private static boolean testMode;
    private static Context applicationContext;
    private static String appId;
    private static String accessKey;
    private static boolean developmentMode;
    private static LeanplumDeviceIdMode deviceIdMode;
    private static String userId;
    private static String state;

    private Leanplum() {
    }

    private static final class Action {
        final int kind;
        final ActionArgs args;
        final ActionCallback responder;
        final ActionCallback dismissHandler;

        Action(int kind, ActionArgs args, ActionCallback responder, ActionCallback dismissHandler) {
            this.kind = kind;
            this.args = args;
            this.responder = responder;
            this.dismissHandler = dismissHandler;
        }
    }

    public static synchronized void enableTestMode() {
        testMode = true;
    }

    public static synchronized void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static synchronized void setAppIdForDevelopmentMode(String appId, String accessKey) {
        Leanplum.appId = appId;
        Leanplum.accessKey = accessKey;
        developmentMode = true;
    }

    public static synchronized void setAppIdForProductionMode(String appId, String accessKey) {
        Leanplum.appId = appId;
        Leanplum.accessKey = accessKey;
        developmentMode = false;
    }

    public static synchronized void setDeviceIdMode(LeanplumDeviceIdMode mode) {
        deviceIdMode = mode;
    }

    public static boolean hasStarted() {
        return started;
    }

    /**
     * Starts once. The variables keep their defined values and the inbox stays empty, so the
     * handlers are told at once that both are ready.
     */
    public static void start(Context context) {
        synchronized (Leanplum.class) {
            if (started) {
                return;
            }
            if (applicationContext == null && context != null) {
                applicationContext = context.getApplicationContext();
            }
            started = true;
        }
        notifyVariablesChanged();
        inbox.notifyChanged();
    }

    /** There is no server to ask: the content at hand is the latest, so the update succeeds. */
    public static void forceContentUpdate() {
        if (!started) {
            return;
        }
        notifyVariablesChanged();
        inbox.notifySynced(true);
    }

    public static LeanplumInbox getInbox() {
        return inbox;
    }

    /** A handler added after start is called at once, as the variables are already there. */
    public static void addVariablesChangedHandler(VariablesChangedCallback handler) {
        if (handler == null) {
            return;
        }
        variablesChangedHandlers.add(handler);
        if (started) {
            handler.variablesChanged();
        }
    }

    public static void removeVariablesChangedHandler(VariablesChangedCallback handler) {
        variablesChangedHandlers.remove(handler);
    }

    private static void notifyVariablesChanged() {
        for (VariablesChangedCallback handler : variablesChangedHandlers) {
            handler.variablesChanged();
        }
    }

    static synchronized void defineVariable(String name, Object defaultValue) {
        // A variable keeps its first definition, as a repeated define does not reset it.
        variables.putIfAbsent(name, defaultValue);
    }

    /** Looks up a variable by its dotted name, e.g. ["a", "b"] reads "a.b"; null if undefined. */
    public static synchronized Object objectForKeyPathComponents(Object... components) {
        if (components == null || components.length == 0) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        for (Object component : components) {
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(component);
        }
        return variables.get(name.toString());
    }

    public static synchronized void defineAction(String name, int kind, ActionArgs args,
            ActionCallback responder, ActionCallback dismissHandler) {
        actions.put(name, new Action(kind, args, responder, dismissHandler));
    }

    /** Runs a defined action with its default arguments; returns whether it was handled. */
    static boolean runAction(String name) {
        Action action;
        synchronized (Leanplum.class) {
            action = actions.get(name);
        }
        if (action == null || action.responder == null) {
            return false;
        }
        return action.responder.onResponse(new ActionContext(name, action.args));
    }

    /** Tracked events are dropped: there is no analytics server here. */
    public static void track(String event, Map<String, ?> params) {
    }

    public static synchronized void advanceTo(String stateName) {
        state = stateName;
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void setUserAttributes(Map<String, ?> attributes) {
        if (attributes != null) {
            userAttributes.putAll(attributes);
        }
    }
}
