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

    /** A banner that fetched nothing takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
