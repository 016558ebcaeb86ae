// Stand-in for the ad SDK's AdColonyAd (com.jirbo.adcolony), an ad service not rebuilt here.
package com.jirbo.adcolony;

/** An ad in one zone; these stand-in ads offer no in-app purchase. */
public abstract class AdColonyAd {
    final String zoneID;
    AdColonyAdListener listener;
    boolean cancelled;

    AdColonyAd(String zoneID) {
        this.zoneID = zoneID;
    }

    public boolean isReady() {
        return AdColony.isReady(zoneID);
    }

    /** Plays the ad; its listener hears that it started, then that the attempt finished. */
    public void show() {
        AdColony.play(this);
    }

    /** True unless the video was cancelled while it played. */
    public boolean shown() {
        return !cancelled;
    }

    /**
     * Fixed values here; the SDK reports the shown ad's own purchase offer.
     */
    public boolean iapEnabled() {
        return false;
    }

    public String iapProductID() {
        return "";
    }

    public AdColonyIAPEngagement iapEngagementType() {
        return AdColonyIAPEngagement.NONE;
    }
}
