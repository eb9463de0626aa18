/* Stand-in for the Google Mobile Ads SDK, which is not served here: no ads are fetched. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner's place on screen; nothing is fetched into it. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest request) {
    }
}
