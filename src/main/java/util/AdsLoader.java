package util;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Puts a banner ad into a screen's ad container and loads it.
 */
public class AdsLoader {
    public static final Companion INSTANCE = new Companion();
    public static final Companion Companion = INSTANCE;

    public static final class Companion {
        public AdsLoader with(Activity activity, FrameLayout container) {
            return new AdsLoader(activity, container);
        }

        public AdsLoader create(Activity activity, FrameLayout container) {
            return with(activity, container);
        }
    }

    private final Activity activity;
    private final FrameLayout container;

    private AdsLoader(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
    }

    public void load() {
        new AdBanner().setup(container, activity);
    }
}
