/* Stand-in for the Google Mobile Ads SDK, which is not served here: no ads are fetched. */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * What the interstitial and app-open stand-ins share: show() reports shown at once, then
 * dismissed on the main looper after the ad's second on screen.
 */
public abstract class FullScreenAd {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        final FullScreenContentCallback shown = callback;
        if (shown == null) {
            return;
        }
        shown.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).postDelayed(shown::onAdDismissedFullScreenContent, 1000);
    }

    /** Hands a new ad to the caller on the main looper, as a load that came back. */
    protected static void deliver(Runnable loaded) {
        new Handler(Looper.getMainLooper()).post(loaded);
    }
}
