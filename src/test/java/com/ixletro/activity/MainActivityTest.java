/*
 * Checks the main screen's playback list against a bound service whose tracks each last
 * TestHost.TRACK_MILLIS (2000 ms). It covers tapping rows to play, switch and stop, seeking, the
 * notification's stop action, the repeat icon, the share, rate and more-apps intents, back
 * handling and the contacts permission request. setUp binds the service before the activity is
 * built, so the activity's bind connects to it.
 */
package com.ixletro.activity;

import static com.ixletro.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixletro.TestHost;
import com.ixletro.service.MyForeGroundService;
import com.rs.IslamicRingtones.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MyForeGroundService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        service = TestHost.bindableService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
        list = activity.findViewById(R.id.listView_songs);
    }

    /**
     * getChildAt counts visible children, so position matches the adapter position only while the
     * list is at its top.
     */
    private View row(int position) {
        return list.getChildAt(position);
    }

    private Drawable rowImage(int position) {
        return ((ImageView) row(position).findViewById(R.id.imageView_play_pause)).getDrawable();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingRowsPlaysSwitchesAndStopsWithOverlayAndProgress() {
        // Tapping a row's name plays that track; the playing row's image becomes a two-layer
        // drawable and the others stay plain.
        TestHost.tap(row(1).findViewById(R.id.textView_song_name));
        assertTrue(service.isPlaying());
        assertEquals(1, service.getIndex());
        assertEquals(2, ((LayerDrawable) rowImage(1)).getNumberOfLayers());
        assertFalse(rowImage(0) instanceof LayerDrawable);

        // At 1100 ms of a 2000 ms track, 1100 / 1000 is 1 s, shown as 0:01, and the total shows
        // 0:02; 1100 * 100 / 2000 gives 55, and the range 50 to 60 allows for tick timing.
        idle(1100);
        assertEquals("0:01", text(R.id.textView_current_time));
        assertEquals("0:02", text(R.id.textView_total_time));
        int progress = ((SeekBar) activity.findViewById(R.id.seekBar_play_progress)).getProgress();
        assertTrue(progress >= 50 && progress <= 60);

        // Tapping another row's play button switches the service to that track.
        TestHost.tap(row(2).findViewById(R.id.imageView_play_pause));
        assertTrue(service.isPlaying());
        assertEquals(2, service.getIndex());

        // Tapping the playing row's name again stops it and drops the overlay layer.
        TestHost.tap(row(2).findViewById(R.id.textView_song_name));
        assertFalse(service.isPlaying());
        assertEquals(1, ((LayerDrawable) rowImage(2)).getNumberOfLayers());
    }

    @Test
    public void releasingSeekBarMovesPlayback() {
        TestHost.tap(row(0).findViewById(R.id.textView_song_name));
        SeekBar seekBar = activity.findViewById(R.id.seekBar_play_progress);
        // 75 percent of the 2000 ms track is 75 * 2000 / 100 = 1500 ms, read back from the
        // service's own player.
        seekBar.setProgress(75);
        activity.onStopTrackingTouch(seekBar);
        idle(0);
        assertEquals(1500, TestHost.player(service).getCurrentPosition());
    }

    @Test
    public void stopActionOfNotificationClearsSelection() {
        TestHost.tap(row(0).findViewById(R.id.textView_song_name));
        // Sends the stop action straight to onStartCommand; afterwards getIndex must be -1 and no
        // row may keep the overlay.
        service.onStartCommand(new Intent("com.ixletro.foregroundservice.action.stop"), 0, 1);
        idle(0);
        assertFalse(service.isPlaying());
        assertEquals(-1, service.getIndex());
        assertFalse(rowImage(0) instanceof LayerDrawable);
    }

    @Test
    public void repeatIconFollowsLoopSetting() {
        ImageView repeat = activity.findViewById(R.id.imageView_repeat);
        // The icon shows the selected repeat image by default and switches to the normal image
        // once play_in_loop is false and the screen resumes.
        assertEquals(R.drawable.btn_repeat_selected, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        activity.getSharedPreferences("prefrences_for_play_loop", Context.MODE_PRIVATE).edit()
                .putBoolean("play_in_loop", false).commit();
        controller.pause().resume();
        assertEquals(R.drawable.btn_repeat_normal, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareRateAndMoreAppsButtonsStartTheirIntents() {
        ShadowActivity shadow = shadowOf(activity);
        TestHost.tap(activity.findViewById(R.id.imageView_share));
        // Share goes through a chooser wrapping an ACTION_SEND intent whose text carries the store
        // link.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.rs.IslamicRingtones"));

        TestHost.tap(activity.findViewById(R.id.imageView_rate));
        assertEquals("market://details?id=com.rs.IslamicRingtones", shadow.getNextStartedActivity().getDataString());

        TestHost.tap(activity.findViewById(R.id.imageView_ringtone));
        assertEquals("https://play.google.com/store/search?q=pub:" + activity.getString(R.string.more_apps_publisher_name),
                shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void backStopsPlaybackUnbindsAndStoresFinish() {
        TestHost.tap(row(0).findViewById(R.id.textView_song_name));
        // Back stops playback, stores isAddFinish as true and unbinds exactly one service
        // connection.
        activity.onBackPressed();
        // The clock stays short of the 100 ms after which the process exits.
        assertFalse(service.isPlaying());
        assertTrue(activity.getSharedPreferences("prefrences_for_ads", Context.MODE_PRIVATE)
                .getBoolean("isAddFinish", false));
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void contactsPermissionIsRequestedUntilGranted() {
        // The activity asks for WRITE_CONTACTS during setup; after the grant is reported, the last
        // request is still the same object, so no new request was made.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.WRITE_CONTACTS, request.requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        activity.onRequestPermissionsResult(101, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());
    }
}
