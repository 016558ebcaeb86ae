// Stand-in for the engine runtime's CoronaRuntimeListener (com.ansca.corona), which no registry here serves.
package com.ansca.corona;

/** Told of each step of a runtime's life; registered through CoronaEnvironment.addRuntimeListener. */
public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);

    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}
