/*
 * Runs the launch screen. It asks the consent layer for permission, then starts the Mobile Ads SDK
 * once, loads an app open ad and fills a progress bar while two timers run. After 2 seconds it
 * tries to show the ad. After 5 seconds, unless the ad became visible, it drops any ad and moves
 * on. Both the ad completion callback and the 5 second timer end in startMainActivity, which
 * starts the foreground service, opens MainActivity and finishes this screen. The consent callback
 * and the immediate consent check can both reach the SDK start, so an atomic flag lets it run just
 * once.
 */
package com.ixletro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.rs.IslamicRingtones.R;
import com.ixletro.service.MyForeGroundService;

import util.AdBanner;
import util.AppOpenAdManager;
import util.AudioPlayer;
import util.ConsentManager;

import java.util.concurrent.atomic.AtomicBoolean;

import consent.AdRequest;
import consent.ConsentFormCallback;
import consent.ConsentFormLoader;
import consent.FormError;

/**
 * Splash screen that handles consent, shows an app open ad and then starts the main activity.
 */
public class SplashWelcomeScreen extends Activity {

    private static final String TAG = "SplashWelcomeScreen";

    private InterstitialAd interstitialAd;
    private AppOpenAdManager appOpenAdManager;
    private Button continueButton;
    /**
     * Created on the main thread when the activity is built, so the delayed runnables it posts run
     * there.
     */
    private Handler handler = new Handler();
    private Runnable minSplashWaitRunnable = () -> runOnUiThread(this::onMinSplashWaitElapsed);
    private Runnable maxSplashWaitRunnable = () -> runOnUiThread(this::onMaxSplashWaitElapsed);
    private boolean splashWaiting = true;
    private ProgressBar progressBar;
    /**
     * Percent shown by the bar; the background loop adds 2 per step, so it reaches 100 after 50
     * steps.
     */
    int progress = 0;
    /**
     * Bound to the main thread, so the background progress loop hands bar updates to the UI thread
     * through it.
     */
    Handler progressHandler = new Handler();
    /**
     * Fires 2 seconds after the SDK starts and gives the ad manager its first chance to show a
     * loaded ad.
     */
    private void onMinSplashWaitElapsed() {
        splashWaiting=false;
        AudioPlayer.log(TAG, "minSplashWaitRunnable called.");
        // No ad manager when the open app ad id is not configured.
        if (appOpenAdManager != null) {
            showAppOpenAd();
        }
    }
    /**
     * Runs 5 seconds after the SDK starts, unless onAdVisible or startMainActivity cancelled it.
     * Passing null to setAd keeps a late-loading ad from appearing after the main activity opens.
     */
    private void onMaxSplashWaitElapsed() {
        splashWaiting=false;
        AudioPlayer.log(TAG, "maxSplashWaitRunnable called.");
        if (appOpenAdManager != null) {
            appOpenAdManager.setAd(null);
        }
        startMainActivity();
    }
    private void updateProgress() {
        progressBar.setProgress(progress);
    }

    /**
     * Runs on its own thread and sleeps between steps. With progressGapTime 100 the bar goes 2, 4,
     * … 100 over about 5 seconds (50 steps × 100 ms), which matches the maximum splash wait.
     */
    private void runProgressLoop(int progressGapTime) {
        while (progress < 100) {
            progress += 2;
            progressHandler.post(this::updateProgress);
            try {
                Thread.sleep(progressGapTime); // Simulate time-consuming task
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * getAndSet returns the old value, so only the first caller sees false and starts the SDK;
     * later callers return at once.
     */
    private AtomicBoolean mobileAdsInitialized = new AtomicBoolean(false);
    private void initializeMobileAdsSdk() {
        AudioPlayer.log(TAG, "initializeMobileAdsSdk() called.");

        if (mobileAdsInitialized.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this);
        loadOpenAppAd();

        // Delay activity for 2 seconds.
        handler.postDelayed(minSplashWaitRunnable, 2*1000);
        // Delay activity for 5 seconds.
        handler.postDelayed(maxSplashWaitRunnable, 5*1000);
        initViewsAndStartProgress();
    }

    /**
     * The consent layer calls this after consent information has been requested. A load error is
     * only logged, and the SDK starts only if the current consent allows ad requests.
     */
    private void loadConsentFormIfRequired() {
        AudioPlayer.log(TAG, "loadConsentFormIfRequired() called.");

        ConsentFormLoader.load(this, new ConsentFormCallback.OnLoadListener() {
            @Override
            public void onConsentFormLoaded(FormError error) {
                if (error != null) {
                    AudioPlayer.log(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
                }

                if (ConsentManager.consentInformation.canRequestAds()) {
                    initializeMobileAdsSdk();
                }
            }
        });
    }

    /**
     * Needs an open ad id of at least 10 characters. Otherwise appOpenAdManager stays null, and
     * both splash timers skip the ad.
     */
    private void loadOpenAppAd() {
        if(getString(R.string.admob_open_app_ads_id).length()<10)
            return;

        // Initialize the app open ad manager.
        appOpenAdManager = AppOpenAdManager.getInstance();
        appOpenAdManager.load(this);
    }

    /**
     * Starts the consent request and also checks right away, so a consent state saved earlier lets
     * ads start without waiting for the callback.
     */
    private void requestConsentAndAds() {
        AdRequest request = new AdRequest.Builder().build();
        ConsentManager.consentInformation.requestConsent(this, request, this::loadConsentFormIfRequired);

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // with checking and requesting updates to user consent information.
        if (ConsentManager.consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    /**
     * onAdVisible removes the 5 second timer so that a showing ad is not cut off; onShowAdComplete
     * then starts the main activity.
     */
    private void showAppOpenAd() {
        appOpenAdManager.showIfAvailable(
                this,
                new AppOpenAdManager.ShowAdListener() {
                    @Override
                    public void onShowAdComplete() {
                        AudioPlayer.log(TAG, "onShowAdComplete called.");
                        progressBar.setVisibility(View.VISIBLE);
                        splashWaiting=false;
                        startMainActivity();
                    }
                    @Override
                    public void onAdVisible() {
                        AudioPlayer.log(TAG, "onAdVisible called.");
                        progressBar.setVisibility(View.GONE);
                        handler.removeCallbacks(maxSplashWaitRunnable);
                    }
                });
    }

    /**
     * Interstitial callback: whether the ad is dismissed or fails to show, the app proceeds to the
     * main activity.
     */
    FullScreenContentCallback fullScreenCallback =
            new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    AudioPlayer.log(TAG, "The ad was dismissed.");
                    startMainActivity();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    AudioPlayer.log(TAG, "The ad failed to show.");
                    startMainActivity();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    interstitialAd = null;
                    AudioPlayer.log(TAG, "The ad was shown.");
                }
            };

    private void initViewsAndStartProgress() {
        progressBar = findViewById(R.id.progressBar);

        continueButton = findViewById(R.id.button_continue);

        progressBar.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.GONE);
        // Simulating a time-consuming task in a new thread
        new Thread(() -> runProgressLoop(100)).start();
    }

    /**
     * Removes the 5 second timer first so that it cannot start MainActivity a second time;
     * finish() takes the splash off the back stack.
     */
    public void startMainActivity() {
        handler.removeCallbacks(maxSplashWaitRunnable);
        Intent intentForegroundService = new Intent(this, MyForeGroundService.class);
        intentForegroundService.setAction("com.ixletro.foregroundservice.action.startforeground");
        startService(intentForegroundService);


        // Go to the main activity.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {

            setContentView(R.layout.splash_welcome);

            AdBanner adBanner = new AdBanner();
            adBanner.attach(findViewById(R.id.rl_parent), this);

            requestConsentAndAds();


            // Each edit is committed synchronously on the main thread, and the four values are
            // rewritten on every splash creation.
            SharedPreferences adPrefs = getSharedPreferences("prefrences_for_ads", Context.MODE_PRIVATE);
            adPrefs.edit().putBoolean("isAddFinish",false).commit();
            adPrefs.edit().putBoolean("goingInToApp",true).commit();
            adPrefs.edit().putInt("back_from_set_as",1).commit();
            adPrefs.edit().putInt("back_from_option", 2).commit();
        }
        catch(Exception e)
        {
            // A failure in layout, banner, consent or preference setup is printed, and the screen
            // stays open.
            e.printStackTrace();
        }

    }

}
