/*
 * Checks the options screen against a bound service. The loop checkbox and volume bar must write
 * their preferences, and the volume must reach the player. It also checks the privacy link, banner
 * and back button, the rate and share intents, and a consent entry that shows only when consent is
 * required.
 */
package com.ixletro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ixletro.TestHost;
import com.ixletro.service.MyForeGroundService;
import com.rs.IslamicRingtones.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import consent.ConsentInformation;
import util.ConsentManager;

@RunWith(RobolectricTestRunner.class)
public class OptionsPageTest {
    /**
     * Created per test, so the page's bindService connects to this instance.
     */
    private final MyForeGroundService service = TestHost.bindableService();

    private OptionsPage open() {
        OptionsPage page = Robolectric.buildActivity(OptionsPage.class).setup().get();
        // Runs posted work so the page is fully set up before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @After
    public void consentNotRequired() {
        // Resets the shared consent flag that the consent test sets.
        ConsentInformation.getInstance().setConsentRequired(false);
    }

    @Test
    public void loopAndVolumeAreStoredAndVolumeReachesService() {
        OptionsPage page = open();
        SharedPreferences prefs = page.getSharedPreferences("prefrences_for_play_loop", Context.MODE_PRIVATE);
        CheckBox loop = page.findViewById(R.id.checkBox_play_loop);
        assertTrue(loop.isChecked());
        // One click unchecks the box, which starts checked, and stores false at once.
        loop.performClick();
        assertFalse(prefs.getBoolean("play_in_loop", true));

        SeekBar volume = page.findViewById(R.id.seekBar_volume_up_down);
        // Volume starts at 4 and stores the bar's value; 7 reaches the player as 7 / 10 = 0.7 on
        // the left channel.
        assertEquals(4, volume.getProgress());
        volume.setProgress(7);
        assertEquals(7, prefs.getInt("app_volume", 0));
        assertEquals(0.7f, shadowOf(TestHost.player(service)).getLeftVolume(), 0.001f);
    }

    @Test
    public void privacyLinkBackAndBanner() {
        OptionsPage page = open();
        TextView privacy = page.findViewById(R.id.tv_privacy);
        assertEquals("Privacy Policy", privacy.getText().toString());
        // Reads the link target from the URLSpan on the privacy text.
        URLSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class);
        assertEquals("https://example.com/privacy", links[0].getURL());
        assertTrue(((FrameLayout) page.findViewById(R.id.llbottom_for_ads)).getChildAt(0) instanceof AdView);

        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void rateAndShareStartTheirIntents() {
        OptionsPage page = open();
        page.findViewById(R.id.relativeLayout_rate_app).performClick();
        assertEquals("market://details?id=com.rs.IslamicRingtones",
                shadowOf(page).getNextStartedActivity().getDataString());
        page.findViewById(R.id.relativeLayout_share_app).performClick();
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains(page.getString(R.string.app_name)));
    }

    @Test
    public void consentEntryShowsOnlyWhenRequiredAndOpensTheForm() {
        // Hidden while consent is not required.
        assertEquals(View.GONE, open().findViewById(R.id.tv_consent).getVisibility());

        ConsentInformation.getInstance().setConsentRequired(true);
        OptionsPage page = open();
        View entry = page.findViewById(R.id.tv_consent);
        assertEquals(View.VISIBLE, entry.getVisibility());
        // Ads cannot be requested yet; clicking the entry and idling loads the form, after which
        // they can.
        assertFalse(ConsentManager.consentInformation.canRequestAds());
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConsentManager.consentInformation.canRequestAds());
    }
}
