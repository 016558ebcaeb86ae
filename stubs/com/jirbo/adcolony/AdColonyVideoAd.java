// Stand-in for the ad SDK's AdColonyVideoAd (com.jirbo.adcolony), an ad service not rebuilt here.
package com.jirbo.adcolony;

/** A plain video ad. */
public class AdColonyVideoAd extends AdColonyAd {
    public AdColonyVideoAd(String zoneID) {
        super(zoneID);
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }
}
