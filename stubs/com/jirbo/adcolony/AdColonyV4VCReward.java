// Stand-in for the ad SDK's AdColonyV4VCReward (com.jirbo.adcolony), an ad service not rebuilt here.
package com.jirbo.adcolony;

/** The virtual currency that a V4VC ad gave. */
public class AdColonyV4VCReward {
    private final boolean success;
    private final String name;
    private final int amount;

    AdColonyV4VCReward(boolean success, String name, int amount) {
        this.success = success;
        this.name = name;
        this.amount = amount;
    }

    public boolean success() {
        return success;
    }

    public String name() {
        return name;
    }

    public int amount() {
        return amount;
    }
}
