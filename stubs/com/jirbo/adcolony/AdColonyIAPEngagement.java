// Stand-in for the ad SDK's AdColonyIAPEngagement (com.jirbo.adcolony), an ad service not rebuilt here.
package com.jirbo.adcolony;

/** How a user reached the in-app purchase that an ad offered. */
public enum AdColonyIAPEngagement {
    AUTOMATIC, END_CARD, OVERLAY, NONE
}
