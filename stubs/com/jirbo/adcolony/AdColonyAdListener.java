// Stand-in for the ad SDK's AdColonyAdListener (com.jirbo.adcolony), an ad service not rebuilt here.
package com.jirbo.adcolony;

/** Hears when an ad that was shown starts and when the attempt to show it finished. */
public interface AdColonyAdListener {
    void onAdColonyAdStarted(AdColonyAd ad);

    void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
