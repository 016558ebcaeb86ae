// Stand-in for the engine runtime's CoronaRuntimeTaskDispatcher (com.ansca.corona), which no registry here serves.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

/** Queues tasks for the runtime of one Lua state; they run on the main thread while it lives. */
public class CoronaRuntimeTaskDispatcher {
    private final LuaState luaState;

    public CoronaRuntimeTaskDispatcher(LuaState luaState) {
        this.luaState = luaState;
    }

    public boolean isRuntimeAvailable() {
        CoronaRuntime runtime = CoronaEnvironment.runtime;
        return runtime != null && runtime.getLuaState() == luaState;
    }

    /** Runs the task later on the main thread; a task whose runtime is gone by then is dropped. */
    public void send(final CoronaRuntimeTask task) {
        // Posts to the main looper, where Corona's dispatcher runs tasks on the runtime's Lua
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isRuntimeAvailable()) {
                task.executeUsing(CoronaEnvironment.runtime);
            }
        });
    }
}
