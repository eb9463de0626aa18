/*
 * Plays audio files from the app assets in a bound and started service and mirrors playback in an
 * ongoing notification. Activities bind through ServiceBinder, register a PlaybackListener and
 * call toggleTrack, pausePlayback, seekTo and similar methods. Notification buttons come back as
 * play and stop actions in onStartCommand. While a track plays, progressUpdater posts position and
 * time strings to the listener every 100 ms through the handler. When a track completes, the
 * player either replays it, if the loop preference is on and playback is still flagged as playing,
 * or leaves the foreground state. The MediaPlayer is created in onCreate and released in
 * onDestroy.
 */
package com.ixletro.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.SeekBar;

import androidx.core.app.NotificationCompat;

import com.rs.IslamicRingtones.R;
import com.ixletro.activity.MainActivity;

import util.AudioPlayer;

import java.io.IOException;

import compat.NotificationHelper;

public class MyForeGroundService extends Service {
    private final IBinder binder = new ServiceBinder();
    private MediaPlayer mediaPlayer;
    private PlaybackListener listener;
    private String currentTrack;
    /**
     * -1 means no track is selected; the stop action resets it so that toggleTrack treats the next
     * request as a new track.
     */
    private int currentIndex = -1;
    /**
     * Records whether playback is intended and is set by start, pause, resume and stop. The
     * completion handler reads it to decide on looping, because the player itself has stopped at
     * that point.
     */
    private boolean playing = false;
    /**
     * Created when the service is constructed on the main thread, so progressUpdater reads the
     * player there.
     */
    private Handler handler = new Handler();
    private SharedPreferences playPrefs;
    private AudioPlayer timeFormatter = new AudioPlayer();

    /**
     * Reposts itself every 100 ms until onPlaybackFinished, stopPlayback or onDestroy removes it.
     * It reads the player on the main thread through handler.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long total = mediaPlayer.getDuration();
            long current = mediaPlayer.getCurrentPosition();
            int progress = timeFormatter.calculateProgress(current, total);
            String elapsed = "" + timeFormatter.formatTime(current);
            String duration = "" + timeFormatter.formatTime(total);
            if (listener != null) {
                listener.onProgressUpdate(progress, elapsed, duration);
            }
            handler.postDelayed(this, 100);  // schedule next update
        }
    };

    /**
     * Reads preferences on every call. The player and its completion listener are created only
     * once, but the volume is reapplied: app_volume is stored in tenths, so the default 4 becomes
     * 0.4 on both channels and 10 gives full volume.
     */
    private void initPlayer() {
        playPrefs = getSharedPreferences("prefrences_for_play_loop", Context.MODE_PRIVATE);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    MyForeGroundService.this.onPlaybackFinished();
                    // Loop mode falls back to the IsInLoopMode resource when the preference has
                    // never been set.
                    if (playPrefs.getBoolean("play_in_loop", getResources().getBoolean(R.bool.IsInLoopMode))) {
                        if (playing) {
                            playTrack(currentIndex, currentTrack);
                        }
                    } else {
                        // With looping off, the service leaves the foreground state and its
                        // notification is removed.
                        MyForeGroundService.this.stopForeground(true);
                    }
                }
            });
        }
        mediaPlayer.setVolume(playPrefs.getInt("app_volume", 4) / 10f, playPrefs.getInt("app_volume", 4) / 10f);
    }

    /**
     * Channels exist only from API 26. Vibration is switched off after the pattern is set and the
     * sound is removed, so the channel is silent.
     */
    private void createNotificationChannel() {
        // Create the notification channel for Android Oreo and above
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "my_notification_id";
            String channelName = "My Notifications";
            String channelDescription = "Channel description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = NotificationHelper.createChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showNotification(boolean isPlaying) {
        // Build the notification
        // Create an intent to launch MainActivity when the notification is clicked
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.ixletro.foregroundservice.action.main");
        // Tapping the notification opens MainActivity in a fresh task, clearing any existing one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);

        // Create an intent to pause or play the media player
        Intent playIntent = new Intent(this, MyForeGroundService.class);
        // All request codes are 0, but the play and stop intents carry different actions, so the
        // system keeps them as separate pending intents instead of merging them.
        playIntent.setAction("com.ixletro.foregroundservice.action.play");
        PendingIntent playPi = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_MUTABLE);

        Intent stopIntent = new Intent(this, MyForeGroundService.class);
        stopIntent.setAction("com.ixletro.foregroundservice.action.stop");
        PendingIntent stopPi = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_MUTABLE);

        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Bitmap scaledIcon = Bitmap.createScaledBitmap(iconBitmap, 128, 128, false);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_notification_id")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(scaledIcon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // The first button toggles. While playing it shows Pause, and its play action makes
        // onStartCommand pause; when paused it shows Play, and the same action resumes.
        int playPauseButtonDrawable;
        String playPauseText;
        if (isPlaying) {
            playPauseButtonDrawable = R.drawable.btn_pause;
            playPauseText = "Pause";
            notificationBuilder.setContentText("Playing");
        } else {
            playPauseButtonDrawable = R.drawable.btn_play;
            playPauseText = "Play";
            notificationBuilder.setContentText("Paused");
        }
        notificationBuilder.addAction(playPauseButtonDrawable, playPauseText, playPi);
        Notification notification = notificationBuilder.addAction(R.drawable.btn_stop, "Stop", stopPi)
                .build();
        // The notification is shown through startForeground with id 101 only when loop mode is on;
        // otherwise it is built but not posted.
        if (playPrefs.getBoolean("play_in_loop", getResources().getBoolean(R.bool.IsInLoopMode)))
            startForeground(101, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioPlayer.log("FOREGROUND_SERVICE", "My foreground service onCreate().");
        initPlayer();
        createNotificationChannel();
    }

    @Override
    public void onDestroy() {
        // The update chain is removed before the player is released, so that no pending run calls
        // into the released player.
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * prepare blocks until the data source is ready. If it throws an IOException, the notification
     * and the flag are left unchanged.
     */
    private void startPlayback() throws IOException {
        mediaPlayer.prepare();
        mediaPlayer.start();
        showNotification(true);
        playing = true;
    }

    private void stopForegroundService() {
        // Stop foreground service and remove the notification.
        AudioPlayer.log("FOREGROUND_SERVICE", "Stop foreground service.");
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or action does nothing, and unknown actions match no case.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.ixletro.foregroundservice.action.startforeground":
                        AudioPlayer.showToast(getApplicationContext(), "Foreground service is started.");
                        break;
                    case "com.ixletro.foregroundservice.action.stopforeground":
                        stopForegroundService();
                        AudioPlayer.showToast(getApplicationContext(), "Foreground service is stopped.");
                        break;
                    case "com.ixletro.foregroundservice.action.init":
                        showNotification(true);
                        AudioPlayer.showToast(getApplicationContext(), "Notification showing started.");
                        break;
                    case "com.ixletro.foregroundservice.action.play":
                        if (isPlaying()) {
                            pausePlayback();
                        } else {
                            resumePlayback();
                        }
                        AudioPlayer.showToast(getApplicationContext(), "You click Play button.");
                        break;
                    case "com.ixletro.foregroundservice.action.stop":
                        // Clearing the index before stopping means a later toggleTrack with the
                        // old index starts fresh instead of matching the stopped track.
                        currentIndex = -1;
                        stopPlayback();
                        if (listener != null) {
                            listener.onStopRequested();
                        }
                        stopForegroundService();
                        AudioPlayer.showToast(getApplicationContext(), "You click Stop button.");
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the listener on unbind stops callbacks from reaching an activity that has gone;
        // the next client must call setListener again.
        listener = null;
        return super.onUnbind(intent);
    }

    // Trigger and listener methods for playing audio tracks

    public int getIndex() {
        return currentIndex;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void onPlaybackFinished() {
        handler.removeCallbacks(progressUpdater);
        if (listener != null) {
            listener.onTrackFinished();
        }
    }

    /**
     * Three cases. If the same index is playing, it stops. If the same index is not playing, it
     * restarts from the beginning, because playTrack resets the player rather than resuming. Any
     * other index switches to the new track. Scheduling twice in the second case leaves one chain,
     * because scheduleProgressUpdates drops the pending update first.
     */
    public void toggleTrack(int index, String trackName) {
        if (mediaPlayer.isPlaying() && currentIndex == index) {
            // Same track - stop it
            stopPlayback();
        } else if (!mediaPlayer.isPlaying() && currentIndex == index) {
            playTrack(index, trackName);
            scheduleProgressUpdates();
        }else {
            playTrack(index, trackName);
        }
    }

    /**
     * Converts the seek bar's progress into a millisecond position using the track duration
     * through timeFormatter, then seeks the player there.
     */
    public void seekTo(SeekBar seekBar) {
        int total = mediaPlayer.getDuration();
        int position = timeFormatter.toPosition(seekBar.getProgress(), total);
        mediaPlayer.seekTo(position);
    }

    public void pausePlayback() {
        mediaPlayer.pause();
        showNotification(false);
        playing = false;
    }

    /**
     * reset returns the player to the idle state that setDataSource requires, and the descriptor
     * is closed once the player has its range. I/O and null-pointer failures are only printed, and
     * the progress chain is scheduled either way.
     */
    public void playTrack(int index, String trackName) {
        this.currentIndex = index;
        this.currentTrack = trackName;

        mediaPlayer.reset();
        try {
            AssetFileDescriptor afd = getAssets().openFd(trackName);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            afd.close();
            startPlayback();
        } catch (IOException | NullPointerException exception) {
            exception.printStackTrace();
        }
        scheduleProgressUpdates();
    }

    public void resumePlayback() {
        mediaPlayer.start();
        showNotification(true);
        playing = true;
    }

    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    /**
     * pause then stop leaves the player in the stopped state, and stopForeground(true) removes the
     * notification.
     */
    public void stopPlayback() {
        mediaPlayer.pause();
        mediaPlayer.stop();
        handler.removeCallbacks(progressUpdater);
        stopForeground(true);
        playing = false;
    }

    /**
     * A pending update is dropped first, so only one update chain runs at a time.
     */
    public void scheduleProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 100);
    }

    // Interface to get player state updates

    public interface PlaybackListener {
        /**
         * Called every 100 ms with the percent from timeFormatter and the formatted elapsed and
         * total times.
         */
        void onProgressUpdate(int progress, String elapsed, String duration);

        void onTrackFinished();

        void onStopRequested();
    }

    /**
     * getService returns the outer service, so a bound client calls its methods directly.
     */
    public class ServiceBinder extends Binder {
        public MyForeGroundService getService() {
            return MyForeGroundService.this;
        }
    }
}
