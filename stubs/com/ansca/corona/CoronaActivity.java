// Stand-in for the engine runtime's CoronaActivity (com.ansca.corona), which no registry here
// serves: it does the host's part for one Lua app.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiConsumer;

/**
 * Starts a runtime that runs the Lua file named by the intent extra EXTRA_MAIN_LUA as the app's
 * main.lua, and tells the runtime's listeners of each step of the activity's life.
 */
public class CoronaActivity extends Activity {
    public static final String EXTRA_MAIN_LUA = "main.lua";

    private CoronaRuntime runtime;
    private boolean suspended;

    private void tell(BiConsumer<CoronaRuntimeListener, CoronaRuntime> step) {
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            step.accept(listener, runtime);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.applicationContext = getApplicationContext();
        CoronaEnvironment.activity = this;
        runtime = CoronaEnvironment.runtime = new CoronaRuntime();
        tell(CoronaRuntimeListener::onLoaded);
        Path main = Paths.get(getIntent().getStringExtra(EXTRA_MAIN_LUA));
        try {
            runtime.getLuaState().load(new String(Files.readAllBytes(main), StandardCharsets.UTF_8), "@" + main.getFileName());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // main.lua runs here, on the main thread inside onCreate, where Corona runs Lua on its own
        // rendering thread.
        runtime.getLuaState().call(0, 0);
        tell(CoronaRuntimeListener::onStarted);
    }

    @Override
    protected void onPause() {
        super.onPause();
        suspended = true;
        tell(CoronaRuntimeListener::onSuspended);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (suspended) {
            suspended = false;
            tell(CoronaRuntimeListener::onResumed);
        }
    }

    /** Ends the runtime: its listeners are told and dropped, and there is no current activity. */
    @Override
    protected void onDestroy() {
        tell(CoronaRuntimeListener::onExiting);
        CoronaEnvironment.listeners.clear();
        CoronaEnvironment.runtime = null;
        CoronaEnvironment.activity = null;
        super.onDestroy();
    }
}
