// Stand-in for the ad SDK's AdColonyV4VCListener (com.jirbo.adcolony), an ad service not rebuilt here.
package com.jirbo.adcolony;

/** Hears the reward of each V4VC (rewarded) ad that was shown. */
public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
