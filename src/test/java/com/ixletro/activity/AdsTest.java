/*
 * Drives the splash, main and set-as screens under Robolectric and checks when app-open and
 * interstitial ads appear, when the main screen opens and which containers get banners. It reads
 * this from stored ad counters, started intents, playback state and AdView children. The main
 * looper only advances through idle, so each assertion reads the state at an exact simulated time.
 */
package com.ixletro.activity;

import static com.ixletro.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.ixletro.TestHost;
import com.ixletro.service.MyForeGroundService;
import com.rs.IslamicRingtones.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import consent.ConsentInformation;
import util.AppOpenAdManager;

/** Splash, consent, app-open and interstitial ads and banners, against the ad and consent stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * JUnit builds a new test object per test, so each test gets a freshly created service that
     * bindService calls connect to.
     */
    private final MyForeGroundService service = TestHost.bindableService();

    /**
     * Resets the flag on the shared ConsentInformation singleton so a test that sets it does not
     * leak into the next.
     */
    @After
    public void consentNotRequired() {
        ConsentInformation.getInstance().setConsentRequired(false);
    }

    /**
     * Only direct children are checked, the same way AdBanner looks for an existing banner.
     */
    private static boolean hasBanner(View parent) {
        ViewGroup group = (ViewGroup) parent;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof AdView) {
                return true;
            }
        }
        return false;
    }

    /**
     * getNextStartedActivity removes each intent it returns, so this drains the queue and counts
     * MainActivity starts since the previous call; 0 after a long wait therefore proves there was
     * no second start.
     */
    private static int mainStarts(ShadowActivity splash) {
        int starts = 0;
        for (Intent next; (next = splash.getNextStartedActivity()) != null; ) {
            starts += MainActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        return starts;
    }

    @Test
    public void splashShowsAppOpenAdAndItsDismissalOpensMain() {
        SplashWelcomeScreen splash = Robolectric.buildActivity(SplashWelcomeScreen.class).setup().get();
        SharedPreferences ads = splash.getSharedPreferences("prefrences_for_ads", Context.MODE_PRIVATE);
        // Expects the counters and finish flag that the splash stores on creation, and its banner
        // in place while the continue button stays hidden.
        assertEquals(1, ads.getInt("back_from_set_as", 0));
        assertEquals(2, ads.getInt("back_from_option", 0));
        assertFalse(ads.getBoolean("isAddFinish", true));
        assertTrue(hasBanner(splash.findViewById(R.id.rl_parent)));
        assertEquals(View.GONE, splash.findViewById(R.id.button_continue).getVisibility());

        // At 2100 ms the progress bar is gone but main has not opened; within the next 1000 ms the
        // foreground-service start and one main start arrive and the splash finishes.
        idle(2100);
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0, mainStarts(shadowOf(splash)));
        idle(1000);
        assertEquals("com.ixletro.foregroundservice.action.startforeground",
                shadowOf(splash).getNextStartedService().getAction());
        assertEquals(1, mainStarts(shadowOf(splash)));
        assertTrue(splash.isFinishing());
        idle(3000);
        assertEquals(0, mainStarts(shadowOf(splash)));
    }

    @Test
    public void splashWithoutHeldAdOpensMainOnce() {
        SplashWelcomeScreen splash = Robolectric.buildActivity(SplashWelcomeScreen.class).setup().get();
        // Clearing the held ad after setup makes the splash take the path without an ad; main must
        // open by 2000 ms and only once over the next 4000 ms.
        AppOpenAdManager.getInstance().setAd(null);
        idle(2000);
        assertEquals(1, mainStarts(shadowOf(splash)));
        idle(4000);
        assertEquals(0, mainStarts(shadowOf(splash)));
    }

    @Test
    public void requiredConsentHoldsSplashUntilTheFormIsAnswered() {
        ConsentInformation.getInstance().setConsentRequired(true);
        // Only create runs first, so the continue button is checked before start and resume hide
        // it.
        ActivityController<SplashWelcomeScreen> controller = Robolectric.buildActivity(SplashWelcomeScreen.class).create();
        SplashWelcomeScreen splash = controller.get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.button_continue).getVisibility());
        controller.start().resume();
        idle(0);
        assertEquals(View.GONE, splash.findViewById(R.id.button_continue).getVisibility());
        idle(5000);
        assertEquals(1, mainStarts(shadowOf(splash)));
    }

    @Test
    public void secondReturnFromSetAsShowsInterstitialPausingThenResumingMusic() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle(0);
        assertTrue(hasBanner(main.findViewById(R.id.llbottom_for_ads)));
        assertTrue(hasBanner(main.findViewById(R.id.rl_parent)));
        ListView list = main.findViewById(R.id.listView_songs);
        View row = list.getChildAt(0);
        assertTrue(hasBanner(row.findViewById(R.id.rl_parent_of_list_item)));
        TestHost.tap(row.findViewById(R.id.textView_song_name));
        SharedPreferences ads = main.getSharedPreferences("prefrences_for_ads", Context.MODE_PRIVATE);

        // A pause and resume without opening the editor leaves the set-as counter at 1.
        controller.pause().resume();
        assertEquals(1, ads.getInt("back_from_set_as", 1));

        main.openRingtoneEditor("01-Adhan.mp3", 0);
        controller.pause().resume();
        assertEquals(2, ads.getInt("back_from_set_as", 1));
        assertTrue(service.isPlaying());

        // With the counter at 2, this return shows the interstitial: music pauses and the counter
        // goes back to 1, and within 1000 ms the dismissal resumes music.
        main.openRingtoneEditor("01-Adhan.mp3", 0);
        controller.pause().resume();
        assertFalse(service.isPlaying());
        assertEquals(1, ads.getInt("back_from_set_as", 1));
        idle(1000);
        assertTrue(service.isPlaying());

        // Two more returns make the counter due again; paused music shows that a new interstitial
        // was ready.
        main.openRingtoneEditor("01-Adhan.mp3", 0);
        controller.pause().resume();
        main.openRingtoneEditor("01-Adhan.mp3", 0);
        controller.pause().resume();
        assertFalse("a new ad was loaded after the dismissal", service.isPlaying());
    }

    @Test
    public void optionReturnsCountApartAndDueReturnWithoutAdCountsOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity main = controller.get();
        SharedPreferences ads = main.getSharedPreferences("prefrences_for_ads", Context.MODE_PRIVATE);
        ads.edit().putInt("back_from_option", 2).commit();
        // Clicked before the option ad has loaded.
        main.findViewById(R.id.imageView_options).performClick();
        assertEquals(OptionsPage.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // No ad had loaded, so the due return counts on to 3 instead of showing one, and the
        // set-as counter is unaffected.
        controller.resume();
        assertEquals(3, ads.getInt("back_from_option", 0));
        assertEquals(1, ads.getInt("back_from_set_as", 1));
        // visible lays the views out so tap can aim at the options button's real position, and the
        // 1200 ms give the option ad time to load, after which a due return resets the counter to
        // 1.
        controller.visible();
        idle(1200);

        TestHost.tap(main.findViewById(R.id.imageView_options));
        controller.pause().resume();
        assertEquals(1, ads.getInt("back_from_option", 0));
    }

    @Test
    public void setAsScreenAttachesItsBanners() {
        RingtoneOptionActivity setAs = Robolectric.buildActivity(RingtoneOptionActivity.class,
                new Intent().putExtra("file", "01-Adhan.mp3")).setup().get();
        assertTrue(hasBanner(setAs.findViewById(R.id.rl_parent)));
        assertTrue(hasBanner(setAs.findViewById(R.id.llbottom_for_ads)));
    }
}
