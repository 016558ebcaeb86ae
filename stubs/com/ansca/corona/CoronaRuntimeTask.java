// Stand-in for the engine runtime's CoronaRuntimeTask (com.ansca.corona), which no registry here serves.
package com.ansca.corona;

/** Work that a CoronaRuntimeTaskDispatcher runs with the runtime. */
public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
