package util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Adds one banner ad to a parent layout; a parent that already holds one keeps it.
 */
public class AdBanner {

    public void attach(View view, Context context) {
        ViewGroup parent = (ViewGroup) view;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof AdView) {
                return;
            }
        }
        AdView adView = new AdView(context);
        parent.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
