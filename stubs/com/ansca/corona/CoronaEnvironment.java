// Stand-in for the engine runtime's CoronaEnvironment (com.ansca.corona), which no registry here serves.
package com.ansca.corona;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's context, the current activity and runtime, and the listeners of the runtime. */
public final class CoronaEnvironment {
    static Context applicationContext;
    static CoronaActivity activity;
    static CoronaRuntime runtime;
    static final List<CoronaRuntimeListener> listeners = new CopyOnWriteArrayList<>();

    private CoronaEnvironment() {
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /** The activity of the running runtime; null when there is none. */
    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    /** The listener hears the running runtime's steps until it exits. */
    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }
}
