// Stand-in for the ad SDK's AdColony class (com.jirbo.adcolony), an ad service not rebuilt here:
// it answers from what the plug-in gave it, and its ads are played by posting their events to the
// main looper, as the SDK's own thread would deliver them.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's entry point: configuration, ads' readiness and playback, and listeners. */
public class AdColony {
    /** How many V4VC rewards a zone gives a day. */
    private static final int DAILY_V4VC_REWARDS = 5;

    private static final List<AdColonyV4VCListener> v4vcListeners = new CopyOnWriteArrayList<>();
    private static final List<AdColonyAdAvailabilityListener> availabilityListeners = new CopyOnWriteArrayList<>();
    private static List<String> zoneIDs = Arrays.asList();
    private static boolean paused;
    private static String customID = "";
    /**
     * A new random ID each time the class loads, where the SDK reports an ID tied to the device.
     */
    private static final String deviceID = UUID.randomUUID().toString();
    private static final Map<String, Integer> rewardsGiven = new HashMap<>();
    private static LocalDate rewardDay = LocalDate.now();
    private static AdColonyAd playing;

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Starts the SDK on the activity; each availability listener then hears each zone become available. */
    public static void configure(Activity activity, String clientOptions, String appID, String... zoneIDs) {
        Log.d("AdColony", "configure: client options " + clientOptions + ", app ID " + appID + ", zones " + String.join(",", zoneIDs));
        AdColony.zoneIDs = Arrays.asList(zoneIDs);
        paused = false;
        // Every configured zone is reported available at once, where the SDK reports a zone only
        // after an ad for it has loaded.
        post(() -> {
            for (String zoneID : zoneIDs) {
                for (AdColonyAdAvailabilityListener listener : availabilityListeners) {
                    listener.onAdColonyAdAvailabilityChange(true, zoneID);
                }
            }
        });
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        availabilityListeners.add(listener);
    }

    /** Switches ads off until resume. */
    public static void pause() {
        paused = true;
    }

    /** Switches ads on again, on the given activity. */
    public static void resume(Activity activity) {
        Log.d("AdColony", "resume on " + activity.getClass().getSimpleName());
        paused = false;
    }

    static boolean isReady(String zoneID) {
        return !paused && zoneIDs.contains(zoneID);
    }

    public static String statusForZone(String zoneID) {
        return zoneIDs.contains(zoneID) ? "active" : "unknown";
    }

    public static void setCustomID(String id) {
        customID = id;
    }

    public static String getCustomID() {
        return customID;
    }

    public static String getDeviceID() {
        return deviceID;
    }

    private static Map<String, Integer> rewardsToday() {
        if (!rewardDay.equals(LocalDate.now())) {
            rewardDay = LocalDate.now();
            rewardsGiven.clear();
        }
        return rewardsGiven;
    }

    public static int getRemainingV4VCForZone(String zoneID) {
        return DAILY_V4VC_REWARDS - rewardsToday().getOrDefault(zoneID, 0);
    }

    /**
     * The ad's listener hears that it started; once that event has been handled, a shown V4VC ad
     * rewards each V4VC listener, and then the listener hears that the attempt finished.
     */
    static void play(final AdColonyAd ad) {
        playing = ad;
        post(() -> {
            ad.listener.onAdColonyAdStarted(ad);
            post(() -> {
                playing = null;
                if (ad instanceof AdColonyV4VCAd && ad.shown()) {
                    rewardsToday().merge(ad.zoneID, 1, Integer::sum);
                    for (AdColonyV4VCListener listener : v4vcListeners) {
                        // A fixed reward of 10 credits, where the SDK gives the currency and
                        // amount set for the zone.
                        listener.onAdColonyV4VCReward(new AdColonyV4VCReward(true, "credits", 10));
                    }
                }
                ad.listener.onAdColonyAdAttemptFinished(ad);
            });
        });
    }

    /** Ends the video that is playing: it finishes as not shown. */
    public static void cancelVideo() {
        if (playing != null) {
            playing.cancelled = true;
        }
    }

    public static void notifyIAPComplete(String productID, String transactionID, String currencyCode, double price) {
        Log.d("AdColony", "notifyIAPComplete: product " + productID + ", transaction " + transactionID
                + ", currency " + currencyCode + ", price " + price);
    }
}
