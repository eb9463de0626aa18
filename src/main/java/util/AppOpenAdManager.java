/*
 * Holds at most one loaded app-open ad in a lazily created singleton. load asks for a new ad only
 * while none is held, setAd replaces the held one directly, and showIfAvailable shows it or, with
 * none held, reports completion at once. The held ad is dropped once it is dismissed or fails to
 * show, so a later load fetches a fresh one.
 */
package util;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.rs.IslamicRingtones.R;

/**
 * Loads and holds one app-open ad and shows it on request.
 */
public class AppOpenAdManager {
    private static AppOpenAdManager instance;

    /**
     * Synchronized so two first calls on different threads cannot create two instances.
     */
    public static synchronized AppOpenAdManager getInstance() {
        if (instance == null) {
            instance = new AppOpenAdManager();
        }
        return instance;
    }

    public interface ShowAdListener {
        void onShowAdComplete();

        void onAdVisible();
    }

    private AppOpenAd appOpenAd;

    public void load(Activity activity) {
        if (appOpenAd != null) {
            return;
        }
        AppOpenAd.load(activity, activity.getString(R.string.admob_open_app_ads_id),
                new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load leaves no ad held, so the next show reports completion
                        // straight away.
                        Logger.info("AppOpenAdManager", loadAdError.getMessage());
                    }
                });
    }

    public void setAd(AppOpenAd ad) {
        appOpenAd = ad;
    }

    public void showIfAvailable(Activity activity, final ShowAdListener listener) {
        if (appOpenAd == null) {
            listener.onShowAdComplete();
            return;
        }
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Cleared before the listener runs, so a load started from onShowAdComplete is not
                // skipped by the guard in load.
                appOpenAd = null;
                listener.onShowAdComplete();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                appOpenAd = null;
                listener.onShowAdComplete();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                listener.onAdVisible();
            }
        });
        appOpenAd.show(activity);
    }
}
