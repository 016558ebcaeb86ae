// Stand-in for the ad SDK's AdColonyV4VCAd (com.jirbo.adcolony), an ad service not rebuilt here.
package com.jirbo.adcolony;

import android.util.Log;

/** A rewarded (V4VC) video ad, with an optional dialog before it and one after it. */
public class AdColonyV4VCAd extends AdColonyAd {
    private boolean confirmationDialog;
    private boolean resultsDialog;

    public AdColonyV4VCAd(String zoneID) {
        super(zoneID);
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public AdColonyV4VCAd withConfirmationDialog() {
        confirmationDialog = true;
        return this;
    }

    public AdColonyV4VCAd withResultsDialog() {
        resultsDialog = true;
        return this;
    }

    /** Ready while the zone has rewards left today, too. */
    @Override
    public boolean isReady() {
        return super.isReady() && AdColony.getRemainingV4VCForZone(zoneID) > 0;
    }

    @Override
    public void show() {
        // Only logs the dialog choices; no dialog appears, where the SDK shows the chosen popups
        // around the video.
        Log.d("AdColony", "V4VC ad in " + zoneID + ": confirmation dialog " + confirmationDialog
                + ", results dialog " + resultsDialog);
        super.show();
    }
}
