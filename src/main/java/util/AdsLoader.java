package util;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Puts a banner ad into a screen's ad container and loads it.
 */
public class AdsLoader {
    public static AdsLoader create(Activity activity, FrameLayout container) {
        return new AdsLoader(activity, container);
    }

    private final Activity activity;
    private final FrameLayout container;

    private AdsLoader(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
    }

    public void load() {
        new AdBanner().attach(container, activity);
    }
}
