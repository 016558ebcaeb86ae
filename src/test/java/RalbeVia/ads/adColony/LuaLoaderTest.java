package RalbeVia.ads.adColony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.jirbo.adcolony.AdColony;
import com.naef.jnlua.LuaState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Each test runs a Lua app that requires the plug-in, on the runtime stand-in, as a user's app does. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /** Put before each app: the plug-in as ads, and printEvent, which prints an event's fields sorted. */
    private static final String PRELUDE = "ads = require 'RalbeVia.ads.adColony'\n"
            + "function printEvent(e)\n"
            + "  local t = {}\n"
            + "  for k, v in pairs(e) do t[#t + 1] = k .. '=' .. tostring(v) end\n"
            + "  table.sort(t)\n"
            + "  print(table.concat(t, ' '))\n"
            + "end\n";
    private static final String FINISHED = "iapEnabled=false iapEngagementType=none iapProductID= iapQuantity=1 name=adFinishedWithInfo";

    /**
     * newFile fails if main.lua already exists, so start can run only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * setUp swaps System.out for this buffer before start creates the Lua state, so output from
     * Lua's print lands here; printed() empties it after each read.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream systemOut = System.out;
    /**
     * Set by start; tearDown uses it only while an activity is current.
     */
    private ActivityController<CoronaActivity> controller;
    /**
     * Filled by the listener at onLoaded, so it is null until start has run.
     */
    private LuaState lua;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // This version shows up in the configure log as version:2.5, which the init test checks.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
        // Autoflush makes each println reach the buffer at once, with no flush before reading.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        if (CoronaEnvironment.getCoronaActivity() != null) {
            controller.pause().stop().destroy();
        }
        System.setOut(systemOut);
    }

    /** Starts the app with the program as its main.lua; returns what it printed once the main looper ran. */
    private String start(String program) throws IOException {
        File main = folder.newFile("main.lua");
        // PRELUDE goes first, so every program can use ads and printEvent.
        Files.write(main.toPath(), (PRELUDE + program).getBytes(StandardCharsets.UTF_8));
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
            @Override
            public void onLoaded(CoronaRuntime runtime) {
                lua = runtime.getLuaState();
            }

            @Override
            public void onStarted(CoronaRuntime runtime) {
            }

            @Override
            public void onSuspended(CoronaRuntime runtime) {
            }

            @Override
            public void onResumed(CoronaRuntime runtime) {
            }

            @Override
            public void onExiting(CoronaRuntime runtime) {
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoronaActivity.class)
                .putExtra(CoronaActivity.EXTRA_MAIN_LUA, main.getPath());
        // When setup() returns, main.lua has already run; what it set off by posting to the looper
        // shows up only when printed() idles.
        controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
        return printed();
    }

    /** Runs more Lua in the app; returns what it printed once the main looper ran. */
    private String lua(String chunk) {
        // A chunk name that starts with '=' is used as is in Lua's error messages.
        lua.load(chunk, "=test");
        // Runs on the test thread and keeps no results; a Lua error comes out of this call as an
        // exception and fails the test.
        lua.call(0, 0);
        return printed();
    }

    private String printed() {
        shadowOf(Looper.getMainLooper()).idle();
        String printed = out.toString(StandardCharsets.UTF_8);
        // Reset after reading, so each call returns only what was printed since the last one.
        out.reset();
        return printed;
    }

    /**
     * ShadowLog keeps every line logged since the test began, so the list includes earlier steps
     * of the same test.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void requireReturnsTheLibraryOfAllFunctions() throws IOException {
        // print separates its arguments with a tab; 22 is the count of functions in the table, and
        // true shows that require also put the same table in a global named after the module.
        assertEquals("22\ttrue\n", start("local n = 0\n"
                + "for _, f in pairs(ads) do if type(f) == 'function' then n = n + 1 end end\n"
                + "print(n, _G['RalbeVia.ads.adColony'] == ads)"));
    }

    @Test
    public void suspendPausesAdsAndResumeResumesThem() throws IOException {
        start("ads.init('adcolony', 'app1', {zones = {'p1'}})");
        // Pausing fires onSuspended; the test expects the ad to be unready after that, so show
        // prints nothing and logs once.
        controller.pause();
        assertEquals("", lua("ads.show('p1', {listener = printEvent})"));
        assertEquals(Arrays.asList("show: ad is not ready."), logs("ads.adColony"));
        controller.resume();
        assertTrue(logs("AdColony").contains("resume on CoronaActivity"));
        // Both events arrive from one idle, and in this order.
        assertEquals("adStarted\nadFinishedWithInfo\n", lua("ads.show('p1', {listener = function(e) print(e.name) end})"));
    }

    @Test
    public void initConfiguresTheSdkAndItsListenerHearsEachZone() throws IOException {
        // One availability event per zone, in the order the zones were given; configure posts
        // them, so they show up only once the looper runs.
        assertEquals("available=true name=adAvailabilityChange zoneID=z1\navailable=true name=adAvailabilityChange zoneID=z2\n",
                start("ads.init('adcolony', 'app1', {zones = {'z1', 'z2'}, listener = printEvent})"));
        // Client options carry the version set in setUp and the store; the zones are joined with
        // commas.
        assertEquals(Arrays.asList("configure: client options version:2.5,store:google, app ID app1, zones z1,z2"),
                logs("AdColony"));
    }

    @Test
    public void showPlaysAVideoAd() throws IOException {
        // shown=true because nothing cancelled the video between its start and its finish.
        assertEquals("name=adStarted zoneID=v1\n" + FINISHED + " shown=true zoneID=v1\n",
                start("ads.init('adcolony', 'app1', {zones = {'v1'}})\n"
                        + "ads.show('v1', {listener = printEvent})"));
    }

    @Test
    public void showPlaysAV4VCAdAndInitsListenerHearsTheReward() throws IOException {
        assertEquals("name=adStarted zoneID=r1\n"
                + "amount=10 currencyName=credits name=V4VCReward success=true zoneID=r1\n"
                + FINISHED + " shown=true zoneID=r1\n",
                start("ads.init('adcolony', 'app1', {zones = {'r1'}, listener = function(e)\n"
                        + "  if e.name == 'V4VCReward' then printEvent(e) end\n"
                        + "end})\n"
                        + "ads.show('r1', {isV4VC = true, V4VCPrePopup = true, listener = printEvent})"));
        // V4VCPrePopup turns on the confirmation dialog; no results dialog was asked for, so that
        // one stays false.
        assertTrue(logs("AdColony").contains("V4VC ad in r1: confirmation dialog true, results dialog false"));
    }

    @Test
    public void statusForZoneIsTheSdksStatus() throws IOException {
        // s1 was configured and reads active; s2 never was and reads unknown.
        assertEquals("active\tunknown\n", start("ads.init('adcolony', 'app1', {zones = {'s1'}})\n"
                + "print(ads.statusForZone('s1'), ads.statusForZone('s2'))"));
    }

    @Test
    public void getCustomIDGivesWhatSetCustomIDSet() throws IOException {
        assertEquals("player-7\n", start("ads.setCustomID('player-7')\nprint(ads.getCustomID())"));
    }

    @Test
    public void getUniqueDeviceIDIsTheSdksDeviceID() throws IOException {
        // The device ID is random for each run, so the test compares against the SDK's own value
        // and not a literal.
        assertEquals(AdColony.getDeviceID() + "\n", start("print(ads.getUniqueDeviceID())"));
    }

    @Test
    public void rewardsAvailableTodayCountDownAsRewardsAreGiven() throws IOException {
        assertEquals("5\n4\n", start("ads.init('adcolony', 'app1', {zones = {'d1'}})\n"
                + "print(ads.getVirtualCurrencyRewardsAvailableTodayForZone('d1'))\n"
                + "ads.show('d1', {isV4VC = true, listener = function(e)\n"
                + "  if e.name == 'adFinishedWithInfo' then print(ads.getVirtualCurrencyRewardsAvailableTodayForZone('d1')) end\n"
                + "end})"));
    }

    @Test
    public void cancelAdEndsTheVideoUnshown() throws IOException {
        // cancelAd runs inside the adStarted handler, which comes before the posted finish step,
        // so that step sees the ad cancelled and reports shown=false.
        assertEquals("name=adStarted zoneID=c1\n" + FINISHED + " shown=false zoneID=c1\n",
                start("ads.init('adcolony', 'app1', {zones = {'c1'}})\n"
                        + "ads.show('c1', {listener = function(e)\n"
                        + "  printEvent(e)\n"
                        + "  if e.name == 'adStarted' then ads.cancelAd() end\n"
                        + "end})"));
    }

    @Test
    public void notifyIAPCompleteHandsThePurchaseToTheSdkInItsOrder() throws IOException {
        // Lua passes transaction, product, quantity, price, currency; the SDK log shows product,
        // transaction, currency and price, and the quantity 2 does not appear in it.
        start("ads.notifyIAPComplete('t-1', 'gems', 2, 0.99, 'USD')");
        assertEquals(Arrays.asList("notifyIAPComplete: product gems, transaction t-1, currency USD, price 0.99"),
                logs("AdColony"));
    }

    @Test
    public void callsNotOnAndroidOnlyLogAndReturnNothing() throws IOException {
        List<String> names = Arrays.asList("getOpenUDID", "getODIN1", "getAdvertisingIdentifier",
                "getVendorIdentifier", "isVirtualCurrencyRewardAvailableForZone", "getVirtualCurrencyNameForZone",
                "getVirtualCurrencyRewardAmountForZone", "getVideosPerReward", "getVideoCreditBalance",
                "videoAdCurrentlyRunning", "turnAllAdsOff", "setUserMetadata", "userInterestedIn");
        List<String> expected = new ArrayList<>();
        for (String name : names) {
            expected.add(name + ": not available on Android.");
        }
        // select('#', ...) counts every returned value, nils included, so 0 means none of these 13
        // functions returned anything at all.
        assertEquals("0\n", start("local n = 0\n"
                + "for _, name in ipairs({'" + String.join("', '", names) + "'}) do n = n + select('#', ads[name]('z1')) end\n"
                + "print(n)"));
        // One log line per name, in call order.
        assertEquals(expected, logs("ads.adColony"));
    }

    @Test
    public void missingOrWrongArgumentsAndUnreadyAdsOnlyLog() throws IOException {
        // The second init lacks zones, so configure never runs; no zone is ready, no listener
        // fires and nothing is printed.
        assertEquals("", start("ads.init('adcolony')\n"
                + "ads.init('adcolony', 'app1', {listener = printEvent})\n"
                + "ads.show()\n"
                + "ads.show('nowhere', {listener = printEvent})\n"
                + "ads.show('nowhere', {isV4VC = true, listener = printEvent})\n"
                + "ads.statusForZone()\n"
                + "ads.setCustomID()\n"
                + "ads.getVirtualCurrencyRewardsAvailableTodayForZone()\n"
                + "ads.notifyIAPComplete('t-1', 'gems', 'two', 0.99, 'USD')"));
        // Both shows of 'nowhere' fail as not ready, whether or not they are V4VC.
        assertEquals(Arrays.asList("init: appID and options are required.",
                "init: options.zones is required.",
                "show: zoneID is required.",
                "show: ad is not ready.",
                "show: ad is not ready.",
                "statusForZone: zoneID is required.",
                "setCustomID: customID is required.",
                "getVirtualCurrencyRewardsAvailableTodayForZone: zoneID is required.",
                "notifyIAPComplete: transactionID, productID, quantity, price and currencyCode are required."),
                logs("ads.adColony"));
        // Empty because every call above stopped before reaching the SDK.
        assertEquals(Arrays.asList(), logs("AdColony"));
        for (int ref = 1; ref <= 2; ref++) {
            lua.rawGet(LuaState.REGISTRYINDEX, ref);
            assertFalse("the listener of an unready ad is still held", lua.isFunction(-1));
        }
    }

    @Test
    public void withoutAnActivityEveryFunctionDoesNothing() throws IOException {
        // Only PRELUDE runs.
        start("");
        // After destroy there is no current activity or runtime, but the grabbed LuaState still
        // runs chunks, and tearDown skips its own destroy.
        controller.pause().stop().destroy();
        // Calls each of the 22 functions with the same arguments and prints the name of any that
        // returns a value; the test expects no output and no log lines.
        assertEquals("", lua("for name, f in pairs(ads) do\n"
                + "  if select('#', f('z1', 'app1', {zones = {'z1'}})) > 0 then print(name) end\n"
                + "end"));
        assertEquals(Arrays.asList(), logs("ads.adColony"));
        assertEquals(Arrays.asList(), logs("AdColony"));
    }
}
