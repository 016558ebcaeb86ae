// Stand-in for the ad SDK's AdColonyAdAvailabilityListener (com.jirbo.adcolony), an ad service not rebuilt here.
package com.jirbo.adcolony;

/** Hears when ads become available, or stop being available, in a zone. */
public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneID);
}
