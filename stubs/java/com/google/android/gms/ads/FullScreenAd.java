// Part of the Google Mobile Ads stand-in (the SDK is not served by the registries here): what the
// interstitial and rewarded stand-ins share. Showing on an activity that is finishing or destroyed
// fails; otherwise the ad shows, records an impression, gives its reward, and is closed as by the
// player.
package com.google.android.gms.ads;

import android.app.Activity;

public abstract class FullScreenAd {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    protected void show(Activity activity, Runnable giveReward) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            callback.onAdFailedToShowFullScreenContent(new AdError(4, "The app is not in the foreground", "com.google.android.gms.ads"));
            return;
        }
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
        giveReward.run();
        callback.onAdDismissedFullScreenContent();
    }
}
