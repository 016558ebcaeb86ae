/*
 * Exposes the AdColony video ad SDK to Lua inside a Corona app. require() calls invoke, which
 * registers a table of wrapper objects; each wrapper forwards to the public method of the same
 * name, which reads its arguments from the Lua stack. init configures the SDK and installs reward
 * and availability listeners, and show presents one zone's ad with an optional per-call listener.
 * SDK callbacks never touch Lua directly: they queue tasks through taskDispatcher, which the
 * runtime lifecycle methods rebuild whenever no live runtime backs it. currentZoneID is shared
 * state written by show's start and finish tasks and read by the finish task and by init's reward
 * task.
 */
package RalbeVia.ads.adColony;

import android.content.pm.PackageManager;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/** Implements the Lua module loaded by this plugin. */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Queues CoronaRuntimeTasks so that callbacks from the SDK build and deliver Lua events on the
     * runtime's own thread. It is null until onLoaded, onStarted or onResumed finds no usable
     * dispatcher, and it is replaced only when isLuaStateValid reports false.
     */
    private CoronaRuntimeTaskDispatcher taskDispatcher;
    /**
     * Zone of the ad in progress, as "" or a zone ID. It is written only inside dispatched tasks:
     * set when adStarted is dispatched and reset to "" after an adFinishedWithInfo event, but that
     * reset happens only when show had a listener. A V4VCReward event reads whatever value is here
     * when its task runs.
     */
    private String currentZoneID = "";
    /**
     * Each wrapper pairs the key it gets in the Lua library table (getName) with a call to the
     * matching method of the enclosing instance. The int returned from invoke is the number of
     * values that method left on the Lua stack.
     */
    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            return init(L);
        }
    }

    /**
     * Lua calls the registered name "show" with the zone ID at index 1, so it is called with dot
     * syntax, unlike init.
     */
    private class ShowWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show";
        }

        @Override
        public int invoke(LuaState L) {
            return show(L);
        }
    }

    private class StatusForZoneWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "statusForZone";
        }

        @Override
        public int invoke(LuaState L) {
            return statusForZone(L);
        }
    }

    private class SetCustomIDWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setCustomID";
        }

        @Override
        public int invoke(LuaState L) {
            return setCustomID(L);
        }
    }

    private class GetCustomIDWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getCustomID";
        }

        @Override
        public int invoke(LuaState L) {
            return getCustomID(L);
        }
    }

    /**
     * The identifier getters on Android are registered like the others, but several of their
     * targets only log and return no value.
     */
    private class GetOpenUDIDWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getOpenUDID";
        }

        @Override
        public int invoke(LuaState L) {
            return getOpenUDID(L);
        }
    }

    private class GetUniqueDeviceIDWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getUniqueDeviceID";
        }

        @Override
        public int invoke(LuaState L) {
            return getUniqueDeviceID(L);
        }
    }

    private class GetODIN1Wrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getODIN1";
        }

        @Override
        public int invoke(LuaState L) {
            return getODIN1(L);
        }
    }

    private class GetAdvertisingIdentifierWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getAdvertisingIdentifier";
        }

        @Override
        public int invoke(LuaState L) {
            return getAdvertisingIdentifier(L);
        }
    }

    private class GetVendorIdentifierWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getVendorIdentifier";
        }

        @Override
        public int invoke(LuaState L) {
            return getVendorIdentifier(L);
        }
    }

    private class IsVirtualCurrencyRewardAvailableForZoneWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isVirtualCurrencyRewardAvailableForZone";
        }

        @Override
        public int invoke(LuaState L) {
            return isVirtualCurrencyRewardAvailableForZone(L);
        }
    }

    private class GetVirtualCurrencyRewardsAvailableTodayForZoneWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getVirtualCurrencyRewardsAvailableTodayForZone";
        }

        @Override
        public int invoke(LuaState L) {
            return getVirtualCurrencyRewardsAvailableTodayForZone(L);
        }
    }

    private class GetVirtualCurrencyNameForZoneWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getVirtualCurrencyNameForZone";
        }

        @Override
        public int invoke(LuaState L) {
            return getVirtualCurrencyNameForZone(L);
        }
    }

    private class GetVirtualCurrencyRewardAmountForZoneWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getVirtualCurrencyRewardAmountForZone";
        }

        @Override
        public int invoke(LuaState L) {
            return getVirtualCurrencyRewardAmountForZone(L);
        }
    }

    private class GetVideosPerRewardWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getVideosPerReward";
        }

        @Override
        public int invoke(LuaState L) {
            return getVideosPerReward(L);
        }
    }

    private class GetVideoCreditBalanceWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getVideoCreditBalance";
        }

        @Override
        public int invoke(LuaState L) {
            return getVideoCreditBalance(L);
        }
    }

    private class CancelAdWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "cancelAd";
        }

        @Override
        public int invoke(LuaState L) {
            return cancelAd(L);
        }
    }

    private class VideoAdCurrentlyRunningWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "videoAdCurrentlyRunning";
        }

        @Override
        public int invoke(LuaState L) {
            return videoAdCurrentlyRunning(L);
        }
    }

    private class TurnAllAdsOffWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "turnAllAdsOff";
        }

        @Override
        public int invoke(LuaState L) {
            return turnAllAdsOff(L);
        }
    }

    private class SetUserMetadataWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setUserMetadata";
        }

        @Override
        public int invoke(LuaState L) {
            return setUserMetadata(L);
        }
    }

    private class UserInterestedInWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "userInterestedIn";
        }

        @Override
        public int invoke(LuaState L) {
            return userInterestedIn(L);
        }
    }

    /**
     * The last entry in the registration list; its name maps to notifyIAPComplete, which takes
     * five positional arguments.
     */
    private class NotifyIAPCompleteWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "notifyIAPComplete";
        }

        @Override
        public int invoke(LuaState L) {
            return notifyIAPComplete(L);
        }
    }

    /** Creates a new Lua interface to this plugin. */
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     *         <p>
     *         Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new InitWrapper(),
                new ShowWrapper(),
                new StatusForZoneWrapper(),
                new SetCustomIDWrapper(),
                new GetCustomIDWrapper(),
                new GetOpenUDIDWrapper(),
                new GetUniqueDeviceIDWrapper(),
                new GetODIN1Wrapper(),
                new GetAdvertisingIdentifierWrapper(),
                new GetVendorIdentifierWrapper(),
                new IsVirtualCurrencyRewardAvailableForZoneWrapper(),
                new GetVirtualCurrencyRewardsAvailableTodayForZoneWrapper(),
                new GetVirtualCurrencyNameForZoneWrapper(),
                new GetVirtualCurrencyRewardAmountForZoneWrapper(),
                new GetVideosPerRewardWrapper(),
                new GetVideoCreditBalanceWrapper(),
                new CancelAdWrapper(),
                new VideoAdCurrentlyRunningWrapper(),
                new TurnAllAdsOffWrapper(),
                new SetUserMetadataWrapper(),
                new UserInterestedInWrapper(),
                new NotifyIAPCompleteWrapper()
        };
        // The library name is require()'s first argument, for example "ads.adColony". register
        // creates the library table under that name and leaves it on the stack, which is why
        // invoke returns 1.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    // --------------------------------------------------------------------------
    // CoronaRuntimeListener
    // --------------------------------------------------------------------------

    /**
     * Called when the Corona runtime has been loaded.
     * @param runtime Reference to the CoronaRuntime object that has just been loaded.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // A dispatcher is created only when none exists or its runtime is gone, so repeated
        // lifecycle events keep a live dispatcher instead of replacing it.
        if (!isLuaStateValid()) {
            taskDispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
        }
    }

    /**
     * Called when the Corona runtime has been started.
     * @param runtime Reference to the CoronaRuntime object that has just been started.
     */
    @Override
    public void onStarted(CoronaRuntime runtime) {
        // Same check as onLoaded. Either method may be the first to build the dispatcher,
        // depending on which event arrives first for a runtime.
        if (!isLuaStateValid()) {
            taskDispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
        }
    }

    /**
     * Called when the Corona runtime has been suspended; pauses AdColony.
     * @param runtime Reference to the CoronaRuntime object that has just been suspended.
     */
    @Override
    public void onSuspended(CoronaRuntime runtime) {
        // Pauses the SDK while the runtime is suspended; onResumed undoes this with
        // AdColony.resume.
        AdColony.pause();
    }

    /**
     * Called when the Corona runtime has been resumed after a suspend; resumes AdColony.
     * @param runtime Reference to the CoronaRuntime object that has just been resumed.
     */
    @Override
    public void onResumed(CoronaRuntime runtime) {
        // After a suspend the old dispatcher's runtime may no longer be available, so it is
        // rebuilt from the resumed runtime before any callback can queue a task on it.
        if (!isLuaStateValid()) {
            taskDispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
        }

        // The SDK resume call takes the activity, which is looked up again here rather than stored
        // in a field.
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        AdColony.resume(activity);
    }

    /**
     * Called just before the Corona runtime terminates.
     * @param runtime Reference to the CoronaRuntime object that is being terminated.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
    }

    /**
     * True only when a dispatcher exists and the runtime it was built for still reports itself
     * available. The three lifecycle methods use this to decide whether to replace taskDispatcher.
     */
    boolean isLuaStateValid() {
        return taskDispatcher != null && taskDispatcher.isRuntimeAvailable();
    }

    /**
     * Reads appID from index 2 and an options table from index 3 and leaves index 1 unread, so it
     * expects the library table there, as with colon call syntax. It returns no Lua values, and
     * the SDK is configured later on the UI thread.
     */
    public int init(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // Without an activity every entry point returns zero values without logging, so Lua sees
        // nil.
        if (activity == null) {
            return 0;
        }
        // Type checks come before checkString so that a missing argument yields a log line and an
        // early return instead of a Lua error.
        if (!L.isString(2) || !L.isTable(3)) {
            Log.d("ads.adColony", "init: appID and options are required.");
            return 0;
        }
        final String appID = L.checkString(2);
        // getField pushes options.zones onto the top of the stack, and index -1 then converts that
        // value to a Java String array; a null result stops init with a log line.
        L.getField(3, "zones");
        final String[] zoneIDs = L.checkJavaObject(-1, String[].class);
        if (zoneIDs == null) {
            Log.d("ads.adColony", "init: options.zones is required.");
            return 0;
        }
        // Registry reference to options.listener, or -1 when it is not a function. L.ref pops the
        // function from the top of the stack. Both global listeners below capture this one
        // reference.
        final int listenerRef;
        L.getField(3, "listener");
        if (L.isFunction(-1)) {
            listenerRef = L.ref(LuaState.REGISTRYINDEX);
        } else {
            listenerRef = -1;
        }
        
        // Reward callbacks come from the SDK, so the event is built inside a task sent through
        // taskDispatcher. With listenerRef -1 the task runs but delivers nothing.
        AdColonyV4VCListener v4vcListener = new AdColonyV4VCListener() {
            @Override
            public void onAdColonyV4VCReward(final AdColonyV4VCReward reward) {
                taskDispatcher.send(new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime coronaRuntime) {
                        if (listenerRef != -1) {
                            LuaState LL = coronaRuntime.getLuaState();
                            // Prepare the Lua event.
                            LL.rawGet(LuaState.REGISTRYINDEX, listenerRef);
                            // Five preallocated hash slots match the five fields set below. tInd
                            // records the table's stack index, so each pushed value sits above it
                            // and setField pops it into the table.
                            LL.newTable(0, 5);
                            int tInd = LL.getTop();
                            
                            LL.pushString("V4VCReward");
                            LL.setField(tInd, "name");
                            LL.pushBoolean(reward.success());
                            LL.setField(tInd, "success");
                            LL.pushString(reward.name());
                            LL.setField(tInd, "currencyName");
                            LL.pushInteger(reward.amount());
                            LL.setField(tInd, "amount");
                            // zoneID is read from currentZoneID when the task runs, not taken from
                            // the reward, so it reports the zone most recently started by show.
                            LL.pushString(currentZoneID);
                            LL.setField(tInd, "zoneID");
                            
                            // Invoke the Lua listener.
                            LL.call(1, 0);
                        }
                    }
                });
            }
        };
        // Unlike the reward event, this event's zoneID is the one the SDK passes to the callback.
        // The table holds three fields: name, available and zoneID.
        AdColonyAdAvailabilityListener adAvailabilityListener = new AdColonyAdAvailabilityListener() {
            @Override
            public void onAdColonyAdAvailabilityChange(final boolean available, final String zoneID) {
                taskDispatcher.send(new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime coronaRuntime) {
                        if (listenerRef != -1) {
                            LuaState LL = coronaRuntime.getLuaState();
                            // Prepare the Lua event.
                            LL.rawGet(LuaState.REGISTRYINDEX, listenerRef);
                            // After the fields are set, the stack holds the listener function and
                            // then the event table, which is the layout the call with one argument
                            // and no results below consumes.
                            LL.newTable(0, 3);
                            int tInd = LL.getTop();
                            
                            LL.pushString("adAvailabilityChange");
                            LL.setField(tInd, "name");
                            LL.pushBoolean(available);
                            LL.setField(tInd, "available");
                            LL.pushString(zoneID);
                            LL.setField(tInd, "zoneID");
                            
                            // Invoke the Lua listener.
                            LL.call(1, 0);
                        }
                    }
                });
            }
        };
        
        // The version falls back to "unknown" when the package lookup throws; for example,
        // versionName "2.1" gives clientOptions "version:2.1,store:google".
        String packageName = CoronaEnvironment.getApplicationContext().getPackageName();
        String versionName = "unknown";
        try {
            versionName = CoronaEnvironment.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // Keep "unknown" as the version name.
        }
        final String clientOptions = "version:" + versionName + ",store:google";
        
        // configure runs before the two listeners are added, inside one UI-thread runnable, so
        // init returns to Lua before any of it has happened.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdColony.configure(activity, clientOptions, appID, zoneIDs);
                AdColony.addV4VCListener(v4vcListener);
                AdColony.addAdAvailabilityListener(adAvailabilityListener);
            }
        });
        // init pushes no results, and any failure inside the runnable is not reported back to Lua.
        return 0;
    }

    /**
     * Takes the zone ID at index 1 and an optional table at index 2 with listener, isV4VC,
     * V4VCPrePopup and V4VCPostPopup. It returns no values, and every result reaches Lua through
     * listener events.
     */
    public int show(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        if (!L.isString(1)) {
            Log.d("ads.adColony", "show: zoneID is required.");
            return 0;
        }
        final String zoneID = L.checkString(1);
        // -1 marks "no listener" for every task below; any other value is a registry reference
        // that must later be released with unref.
        int ref = -1;
        boolean isV4VC = false;
        boolean v4vcPrePopup = false;
        boolean v4vcPostPopup = false;
        if (L.isTable(2)) {
            L.getField(2, "listener");
            if (L.isFunction(-1)) {
                // This registry reference is released after an adFinishedWithInfo event has been
                // delivered to it, or when the ad is not ready.
                ref = L.ref(LuaState.REGISTRYINDEX);
            }

            // Each flag keeps its false default unless its field is a real boolean; for example,
            // isV4VC = "yes" or 1 leaves the plain video path selected.
            L.getField(2, "isV4VC");
            if (L.isBoolean(-1)) {
                isV4VC = L.checkBoolean(-1);
            }

            L.getField(2, "V4VCPrePopup");
            if (L.isBoolean(-1)) {
                v4vcPrePopup = L.checkBoolean(-1);
            }
            L.getField(2, "V4VCPostPopup");
            if (L.isBoolean(-1)) {
                v4vcPostPopup = L.checkBoolean(-1);
            }
        }
        // Copied into a final local so the anonymous listener and release task can capture it.
        final int listenerRef = ref;

        // Prepare the listener.
        AdColonyAdListener adListener = new AdColonyAdListener() {
            // currentZoneID is set before the listener check, so reward events report this zone
            // even when show was given no listener.
            @Override
            public void onAdColonyAdStarted(AdColonyAd ad) {
                taskDispatcher.send(new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime coronaRuntime) {
                        currentZoneID = zoneID;
                        if (listenerRef != -1) {
                            LuaState LL = coronaRuntime.getLuaState();
                            // Prepare the Lua event.
                            LL.rawGet(LuaState.REGISTRYINDEX, listenerRef);
                            LL.newTable(0, 2);
                            int tInd = LL.getTop();

                            LL.pushString("adStarted");
                            LL.setField(tInd, "name");
                            LL.pushString(currentZoneID);
                            LL.setField(tInd, "zoneID");

                            // Invoke the Lua listener.
                            LL.call(1, 0);
                        }
                    }
                });
            }
            // The finish task is the normal point where the listener reference is released. It
            // receives the SDK's ad object, so shown and the IAP fields describe this attempt.
            @Override
            public void onAdColonyAdAttemptFinished(final AdColonyAd ad) {
                taskDispatcher.send(new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime coronaRuntime) {
                        if (listenerRef != -1) {
                            LuaState LL = coronaRuntime.getLuaState();
                            // Prepare the Lua event.
                            LL.rawGet(LuaState.REGISTRYINDEX, listenerRef);
                            LL.newTable(0, 7);
                            int tInd = LL.getTop();
                            
                            LL.pushString("adFinishedWithInfo");
                            LL.setField(tInd, "name");
                            LL.pushBoolean(ad.shown());
                            LL.setField(tInd, "shown");
                            LL.pushString(currentZoneID);
                            LL.setField(tInd, "zoneID");
                            LL.pushBoolean(ad.iapEnabled());
                            LL.setField(tInd, "iapEnabled");
                            LL.pushString(ad.iapProductID());
                            LL.setField(tInd, "iapProductID");
                            // iapQuantity is always 1 here, whatever the ad reports.
                            LL.pushInteger(1);
                            LL.setField(tInd, "iapQuantity");
                            // Maps the SDK's engagement enum to lowercase strings for Lua; a value
                            // matching none of the four cases leaves the empty string.
                            String iapEngagementType = "";
                            switch (ad.iapEngagementType()) {
                                case AUTOMATIC:
                                    iapEngagementType = "automatic";
                                    break;
                                case END_CARD:
                                    iapEngagementType = "endcard";
                                    break;
                                case OVERLAY:
                                    iapEngagementType = "overlay";
                                    break;
                                case NONE:
                                    iapEngagementType = "none";
                                    break;
                            }
                            LL.pushString(iapEngagementType);
                            LL.setField(tInd, "iapEngagementType");
                            
                            // Invoke the Lua listener.
                            LL.call(1, 0);
                            
                            // Clean up references.
                            LL.unref(LuaState.REGISTRYINDEX, listenerRef);
                            // Cleared only inside the listener branch, so when show had no
                            // listener the zone from adStarted stays in place until a later show
                            // overwrites it.
                            currentZoneID = "";
                        }
                    }
                });
            }
        };

        // No finish event comes for an ad that is not ready, so this releases its listener instead.
        // Its dispatcher is built from L, as taskDispatcher does not exist until onStarted when
        // show is called from main.lua.
        final CoronaRuntimeTaskDispatcher releaseDispatcher = new CoronaRuntimeTaskDispatcher(L);
        // Releases the registry reference when the ad was not ready, the one path where no finish
        // task would do it. With listenerRef -1 it does nothing.
        final CoronaRuntimeTask releaseListener = new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime coronaRuntime) {
                if (listenerRef != -1) {
                    coronaRuntime.getLuaState().unref(LuaState.REGISTRYINDEX, listenerRef);
                }
            }
        };

        // Prepare ad.
        if (isV4VC) {
            // Final copies of the popup flags, captured by the UI-thread runnable.
            final boolean v4vcPrePopupFinal = v4vcPrePopup;
            final boolean v4vcPostPopupFinal = v4vcPostPopup;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The ad is built on the UI thread; each dialog option is applied by
                    // reassigning ad to the builder's return value.
                    AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneID).withListener(adListener);
                    if (v4vcPrePopupFinal) {
                        ad = ad.withConfirmationDialog();
                    }
                    if (v4vcPostPopupFinal) {
                        ad = ad.withResultsDialog();
                    }
                    // If the ad is not ready, a line is logged and the listener released; no Lua
                    // event is sent.
                    if (ad.isReady()) {
                        ad.show();
                    } else {
                        Log.d("ads.adColony", "show: ad is not ready.");
                        // The UI thread does not touch the Lua state itself: the unref is queued
                        // to run with the runtime through the dispatcher built from L.
                        releaseDispatcher.send(releaseListener);
                    }
                }
            });
        } else {
            // The plain video path mirrors the V4VC path without the dialog options, and it uses
            // the same listener and the same not-ready release.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdColonyVideoAd ad = new AdColonyVideoAd(zoneID).withListener(adListener);
                    if (ad.isReady()) {
                        ad.show();
                    } else {
                        Log.d("ads.adColony", "show: ad is not ready.");
                        releaseDispatcher.send(releaseListener);
                    }
                }
            });
        }

        // show returns before the ad is checked or shown, so a not-ready zone is visible only in
        // the log.
        return 0;
    }

    /**
     * Returns the SDK's status string for the zone as the only Lua result; an invalid argument
     * returns nothing and logs.
     */
    public int statusForZone(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        if (!L.isString(1)) {
            Log.d("ads.adColony", "statusForZone: zoneID is required.");
            return 0;
        }
        final String zoneID = L.checkString(1);
        String status = AdColony.statusForZone(zoneID);
        L.pushString(status);
        return 1;
    }

    /**
     * Passes the custom ID straight to the SDK and returns no values.
     */
    public int setCustomID(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        if (!L.isString(1)) {
            Log.d("ads.adColony", "setCustomID: customID is required.");
            return 0;
        }
        final String customID = L.checkString(1);
        AdColony.setCustomID(customID);
        return 0;
    }

    /**
     * Pushes the SDK's current custom ID as one result.
     */
    public int getCustomID(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        String customID = AdColony.getCustomID();
        L.pushString(customID);
        return 1;
    }

    /**
     * This and the other Android stubs log a line and return zero values, so a Lua caller
     * assigning their result gets nil.
     */
    public int getOpenUDID(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "getOpenUDID: not available on Android.");
        return 0;
    }

    /**
     * Returns the SDK's device ID as a single string result.
     */
    public int getUniqueDeviceID(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        String deviceID = AdColony.getDeviceID();
        L.pushString(deviceID);
        return 1;
    }

    public int getODIN1(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "getODIN1: not available on Android.");
        return 0;
    }

    public int getAdvertisingIdentifier(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "getAdvertisingIdentifier: not available on Android.");
        return 0;
    }

    public int getVendorIdentifier(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "getVendorIdentifier: not available on Android.");
        return 0;
    }

    /**
     * Stub on Android: this reward query returns no value even when a zone ID is given.
     */
    public int isVirtualCurrencyRewardAvailableForZone(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "isVirtualCurrencyRewardAvailableForZone: not available on Android.");
        return 0;
    }

    /**
     * Returns the SDK's count of V4VC rewards remaining for the zone as an integer; for a
     * non-string zone ID it logs and returns nothing.
     */
    public int getVirtualCurrencyRewardsAvailableTodayForZone(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        if (!L.isString(1)) {
            Log.d("ads.adColony", "getVirtualCurrencyRewardsAvailableTodayForZone: zoneID is required.");
            return 0;
        }
        String zoneID = L.checkString(1);
        int amount = AdColony.getRemainingV4VCForZone(zoneID);
        L.pushInteger(amount);
        return 1;
    }

    public int getVirtualCurrencyNameForZone(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "getVirtualCurrencyNameForZone: not available on Android.");
        return 0;
    }

    public int getVirtualCurrencyRewardAmountForZone(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "getVirtualCurrencyRewardAmountForZone: not available on Android.");
        return 0;
    }

    public int getVideosPerReward(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "getVideosPerReward: not available on Android.");
        return 0;
    }

    public int getVideoCreditBalance(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "getVideoCreditBalance: not available on Android.");
        return 0;
    }

    /**
     * Asks the SDK to cancel the playing video and returns no values. A started ad's finish event,
     * if any, still comes through the show listener.
     */
    public int cancelAd(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        AdColony.cancelVideo();
        return 0;
    }

    public int videoAdCurrentlyRunning(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "videoAdCurrentlyRunning: not available on Android.");
        return 0;
    }

    /**
     * Stub on Android; no SDK call is made.
     */
    public int turnAllAdsOff(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "turnAllAdsOff: not available on Android.");
        return 0;
    }

    public int setUserMetadata(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "setUserMetadata: not available on Android.");
        return 0;
    }

    public int userInterestedIn(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        Log.d("ads.adColony", "userInterestedIn: not available on Android.");
        return 0;
    }

    /**
     * Requires five positional arguments: transactionID, productID, quantity, price and
     * currencyCode. Lua's number test also accepts numeric strings, so quantity "2" or price
     * "0.99" passes the check.
     */
    public int notifyIAPComplete(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }
        if (!L.isString(1) || !L.isString(2) || !L.isNumber(3) || !L.isNumber(4) || !L.isString(5)) {
            Log.d("ads.adColony", "notifyIAPComplete: transactionID, productID, quantity, price and currencyCode are required.");
            return 0;
        }
        String transactionID = L.toString(1);
        String productID = L.toString(2);
        // The quantity is read but not passed on to AdColony.
        L.toInteger(3);
        // Price is read as a double; for example, 0.99 from Lua is passed as 0.99.
        double price = L.toNumber(4);
        String currencyCode = L.toString(5);
        // The SDK receives productID before transactionID, the reverse of their Lua order,
        // followed by currencyCode and then price.
        AdColony.notifyIAPComplete(productID, transactionID, currencyCode, price);
        return 0;
    }
}
