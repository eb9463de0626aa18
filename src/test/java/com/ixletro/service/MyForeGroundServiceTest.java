/*
 * Robolectric tests that call MyForeGroundService directly, using TestHost to get a bound service,
 * read its MediaPlayer and advance the main looper. They cover how toggleTrack chooses between
 * stopping, restarting and switching tracks; the progress callbacks and when they end; the
 * end-of-track behaviour under the loop preference; the notification's play/pause action; the
 * other start-command actions; and the stored volume.
 */
package com.ixletro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.ixletro.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyForeGroundServiceTest {
    /**
     * Path of a tune inside the app's assets.
     */
    private static final String TRACK = "tones/01-Adhan.mp3";
    private MyForeGroundService service;

    @Before
    public void setUp() {
        service = TestHost.bindableService();
    }

    private void command(String action) {
        // Sends an action with the prefix the service matches on, the way a notification button
        // would, using start id 1.
        service.onStartCommand(new Intent("com.ixletro.foregroundservice.action." + action), 0, 1);
    }

    private String playPauseTitle() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // actions[0] is the play/pause action, whose title switches between "Play" and "Pause"
        // with the player state.
        return notification.actions[0].title.toString();
    }

    @Test
    public void toggleTrackStopsSameRestartsIdleAndSwitchesOther() {
        service.toggleTrack(0, TRACK);
        assertTrue(service.isPlaying());
        // The same index a second time stops playback.
        service.toggleTrack(0, TRACK);
        assertFalse(service.isPlaying());
        service.toggleTrack(0, TRACK);
        assertTrue(service.isPlaying());
        // A stopped track that is toggled again restarts from position 0 rather than resuming.
        assertEquals(0, TestHost.player(service).getCurrentPosition());
        // A different index switches tracks and keeps playing; getIndex then reports the new
        // index.
        service.toggleTrack(1, "tones/02-Takbeer.mp3");
        assertTrue(service.isPlaying());
        assertEquals(1, service.getIndex());
    }

    @Test
    public void progressComesOncePerTickUntilStopOrDestroy() {
        // A one-element array lets the anonymous listener count callbacks from inside the inner
        // class.
        int[] updates = new int[1];
        service.setListener(new MyForeGroundService.PlaybackListener() {
            public void onProgressUpdate(int progress, String elapsed, String duration) {
                updates[0]++;
            }

            public void onTrackFinished() {
            }

            public void onStopRequested() {
            }
        });
        service.toggleTrack(0, TRACK);
        // Index 1 differs from the playing index 0, so with the same path this counts as a switch
        // and playback continues.
        service.toggleTrack(1, TRACK);
        TestHost.idle(1000);
        // The listener receives ten progress callbacks over the second that TestHost.idle(1000)
        // covers.
        assertEquals(10, updates[0]);
        // Toggling the playing index stops playback, and the count stays at 10 over the next
        // second.
        service.toggleTrack(1, TRACK);
        TestHost.idle(1000);
        assertEquals(10, updates[0]);
        service.toggleTrack(1, TRACK);
        // Restarted and then destroyed: no more ticks arrive, and the player ends in the END
        // state, which means it was released.
        service.onDestroy();
        TestHost.idle(1000);
        assertEquals(10, updates[0]);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(TestHost.player(service)).getState());
    }

    @Test
    public void finishedTrackLoopsInLoopModeAndStopsOtherwise() {
        service.toggleTrack(0, TRACK);
        // Running past TRACK_MILLIS reaches the end of the track; with no preference stored the
        // service keeps playing, so looping is the default.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TestHost.TRACK_MILLIS + 100));
        assertTrue(service.isPlaying());

        // commit() writes the preference at once, so the next end of track already sees looping
        // turned off.
        service.getSharedPreferences("prefrences_for_play_loop", Context.MODE_PRIVATE).edit()
                .putBoolean("play_in_loop", false).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TestHost.TRACK_MILLIS + 100));
        assertFalse(service.isPlaying());
        // Once playback finishes without looping, the service also leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notificationPlayActionPausesAndResumes() {
        service.toggleTrack(0, TRACK);
        assertEquals("Pause", playPauseTitle());
        // The "play" action toggles pause and resume, and the notification is rebuilt with the
        // opposite title each time.
        command("play");
        assertFalse(service.isPlaying());
        assertEquals("Play", playPauseTitle());
        command("play");
        assertTrue(service.isPlaying());
        assertEquals("Pause", playPauseTitle());
        assertEquals("You click Play button.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherActionsStartStopAndInitTheNotification() {
        command("startforeground");
        assertEquals("Foreground service is started.", ShadowToast.getTextOfLatestToast());
        command("init");
        // "init" posts the notification with id 101.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Pause", playPauseTitle());
        command("stopforeground");
        assertTrue(shadowOf(service).isForegroundStopped());
        // A null intent and an unknown action are both accepted without an exception; afterwards
        // the latest toast is still the stop message.
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(new Intent("unknown"), 0, 1);
        assertEquals("Foreground service is stopped.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedVolumeIsAppliedToTheNewPlayer() {
        // Stored before a new service is created, because the volume is read when the player is
        // set up.
        service.getSharedPreferences("prefrences_for_play_loop", Context.MODE_PRIVATE).edit()
                .putInt("app_volume", 7).commit();
        MyForeGroundService fresh = TestHost.bindableService();
        MediaPlayer player = TestHost.player(fresh);
        // A stored value of 7 becomes a player volume of 0.7, which is the stored value divided by
        // ten.
        assertEquals(0.7f, shadowOf(player).getLeftVolume(), 0.001f);
    }
}
