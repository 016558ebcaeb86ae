// Starts the example app as a device would, on the runtime stand-in of stubs/ under Robolectric:
//     mvn -q test -Dtest=ExampleLauncher [-Dlua=path/to/main.lua]
// It is not one of the tests: `mvn test` alone does not run it.

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric's runner supplies the simulated application, package manager and main looper that
 * the steps below drive.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() {
        // The plug-in's and the stand-ins' log lines go to the console.
        ShadowLog.stream = System.out;
        // The installed app's version, which init sends in its client options.
        Context app = RuntimeEnvironment.getApplication();
        // This is set before the activity is built, because main.lua, and so any ads.init in it,
        // runs inside setup().
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";

        Intent intent = new Intent(app, CoronaActivity.class)
                .putExtra(CoronaActivity.EXTRA_MAIN_LUA, System.getProperty("lua", "example/main.lua"));
        ActivityController<CoronaActivity> activity = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
        // Delivers every queued event.
        shadowOf(Looper.getMainLooper()).idle();
        // Suspend, resume and exit.
        activity.pause().resume();
        activity.pause().stop().destroy();
    }
}
