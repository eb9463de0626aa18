/*
 * Lists the audio files found in an assets folder, pairs each with an image from Tracks.items, and
 * hands them to a SongGridAdapter that plays them through a bound foreground service. The service
 * is bound in every onResume and unbound in onStop. While it is bound, this activity gets
 * progress, track-finished and stop callbacks, and it passes seek-bar releases back to the
 * service. Two interstitial ads are loaded at start. Opening the ringtone options or the options
 * page sets pendingAction, and on the next onResume a counter in shared preferences decides
 * whether the matching ad is shown. Playback is paused while the ad is up and resumed after it.
 */
package com.ixletro.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.playlist.SongGridAdapter;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.rs.IslamicRingtones.R;
import com.ixletro.service.MyForeGroundService;

import data.Tracks;

import util.AdBanner;
import util.AdsLoader;
import util.Logger;
import util.Ringtone;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends Activity implements SeekBar.OnSeekBarChangeListener,
        MyForeGroundService.PlaybackListener {

    /**
     * Static so that the service connection callback can reach it as MainActivity.songAdapter;
     * every onCreate replaces it.
     */
    static SongGridAdapter songAdapter;
    private TextView totalTimeText;
    TextView currentTimeText;
    private Intent ringtoneIntent;

    /**
     * Holds the show counters back_from_set_as and back_from_option, plus the no_of_clicked and
     * isAddFinish values this class writes.
     */
    private SharedPreferences adPrefs;
    private SharedPreferences playPrefs;

    private InterstitialAd setAsAd;
    private InterstitialAd optionAd;

    AudioManager audioManager;
    ImageView optionsButton;
    ImageView moreAppsButton;
    ImageView rateButton;

    ListView songList;
    ImageView shareButton;
    ImageView repeatButton;
    SeekBar playProgress;
    private MyForeGroundService service;
    ArrayList<Ringtone> audioItems = new ArrayList<>();
    FrameLayout adContainer;
    String[] audioFileNames;

    /**
     * Set only when an ad's show callback paused the service, so a dismiss resumes only playback
     * that the ad itself interrupted.
     */
    private boolean wasPlayingBeforeAd = false;
    private boolean isLoaded = false;

    /**
     * Attached to optionAd just before it is shown; on dismissal it drops the used ad and asks for
     * a replacement at once.
     */
    FullScreenContentCallback optionAdCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            // Make sure to set your reference to null so you don't
            // show it a second time.
            Logger.info("MainActivity", "The ad was dismissed.");

            optionAd = null;

            loadOptionAd();
            if (service != null && wasPlayingBeforeAd) {
                 service.resumePlayback();
                 wasPlayingBeforeAd = false;
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show.
            // Make sure to set your reference to null so you don't
            // show it a second time.
            Logger.info("MainActivity", "The ad failed to show.");
            // A failed show clears the reference without reloading; the next showOptionAdIfDue
            // call that falls through to loadOptionAd requests a new ad.
            optionAd = null;
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            Logger.info("MainActivity", "The ad was shown.");
            if (service != null && service.isPlaying()) {
                service.pausePlayback();
                wasPlayingBeforeAd = true;
            }
            // Stores the counter one lower; for example, a stored 1 becomes 0, and
            // showOptionAdIfDue then needs two more returns (0 to 1, 1 to 2) before it can show
            // again.
            int count = adPrefs.getInt("back_from_option", 1);
            adPrefs.edit().putInt("back_from_option", count - 1).commit();
        }
    };

    /**
     * Same flow as optionAdCallback, but for the ad checked after returning from
     * RingtoneOptionActivity, and it works on the back_from_set_as counter.
     */
    FullScreenContentCallback setAsAdCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            // Make sure to set your reference to null so you don't
            // show it a second time.
            Logger.info("MainActivity", "The ad was dismissed.");

            setAsAd = null;
            loadSetAsAd();
            if (service != null && wasPlayingBeforeAd) {
                service.resumePlayback();
                wasPlayingBeforeAd = false;
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show.
            // Make sure to set your reference to null so you don't
            // show it a second time.
            Logger.info("MainActivity", "The ad failed to show.");
            setAsAd = null;
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            Logger.info("MainActivity", "The ad was shown.");
            if (service != null && service.isPlaying()) {
                service.pausePlayback();
                wasPlayingBeforeAd = true;
            }
            int count = adPrefs.getInt("back_from_set_as", 1);
            adPrefs.edit().putInt("back_from_set_as", count - 1).commit();
        }

    };

    /**
     * Called once from onCreate; after that, ads are reloaded from the dismiss callbacks and from
     * the show-check methods.
     */
    private void loadAds() {
        loadSetAsAd();
        loadOptionAd();
    }

    private void loadSetAsAd() {
        // Loads only when the ad unit id resource is longer than 10 characters and no ad is held;
        // the result arrives later in the callback.
        if (getString(R.string.admob_interstitial_for_set_as).length() > 10 && setAsAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, getString(R.string.admob_interstitial_for_set_as), adRequest,
                    new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    Logger.info("MainActivity", "onAdLoaded");
                    // Kept for the next showSetAsAdIfDue call; until it arrives, that method sees
                    // null and only raises the counter.
                    setAsAd = interstitialAd;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Logger.info("MainActivity", loadAdError.getMessage());
                    setAsAd = null;
                }
            });
        }
    }

    private void loadOptionAd() {
        // Mirrors loadSetAsAd for the options-page ad unit and the optionAd field.
        if (getString(R.string.admob_interstitial_for_option_page).length() > 10 && optionAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, getString(R.string.admob_interstitial_for_option_page), adRequest,
                    new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    Logger.info("MainActivity", "onAdLoaded");
                    optionAd = interstitialAd;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Logger.info("MainActivity", loadAdError.getMessage());
                    optionAd = null;
                }
            });
        }
    }



    /**
     * Asks for WRITE_CONTACTS at runtime only on API 23 and up, with request code 101; the answer
     * comes back in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                Log.e("MainActivity", "checkPermissions  WRITE_CONTACTS................ ");
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_CONTACTS }, 101);
            }
        }
    }


    /**
     * Needs ringtoneIntent to be built first, as openRingtoneEditor does.
     */
    private void launchRingtoneOptions() {
        startActivity(ringtoneIntent);
    }

    private void startOptionActivity() {
        Logger.info("MainActivity", "startOptionActivity.");
        // Set before the launch so that the onResume after returning from OptionsPage can decide
        // on the options ad.
        pendingAction = PendingAction.OPTION;
        startActivity(new Intent(this, OptionsPage.class));
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The cast assumes the binder that MyForeGroundService returns is its ServiceBinder.
            MyForeGroundService.ServiceBinder myBinder =
                    (MyForeGroundService.ServiceBinder) iBinder;
            service = myBinder.getService();
            // Registers this activity for progress, track-finished and stop callbacks from the
            // service.
            service.setListener(MainActivity.this);

            // After a rebind while a track is playing, highlights that track again in the list,
            // using the service's current index.
            if (service.isPlaying()) {
                MainActivity.songAdapter.setSelectedPosition(service.getIndex());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With service null, every call guarded by service != null does nothing until the next
            // bind connects.
            service = null;
            Log.e("MainActivity",
                    "onServiceDisconnected  disconnected......................................................... ");
        }
    };


    private void bindMusicService() {
        Intent intent = new Intent(MainActivity.this,
                MyForeGroundService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later, so service
        // is still null right after this call.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindMusicService() {
        // unbindService throws when the connection is not bound, which can happen because both
        // onBackPressed and onStop unbind; the exception is only logged.
        try {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onBackPressed() {

        // super is not called, so the activity is not finished the usual way; exitApp ends the
        // process 100 ms later, and playback is stopped and the service unbound before that.
        exitApp();
        if (service != null) {
            service.stopPlayback();
        }
        unbindMusicService();
    }

    private void exitApp() {

        // commit writes synchronously, so the flag is saved before System.exit ends the process.
        adPrefs.edit().putBoolean("isAddFinish", true).commit();
        Handler handlerOptions = new Handler();
        handlerOptions.postDelayed(new Runnable() {
            public void run() {
                System.exit(0);
            }
        }, 100);

    }

    /**
     * Remembers which screen was opened last, so the next onResume can decide on an ad;
     * handlePendingAction resets it to NONE.
     */
    PendingAction pendingAction = PendingAction.NONE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        playPrefs = getSharedPreferences("prefrences_for_play_loop", MODE_PRIVATE);
        adPrefs = getSharedPreferences("prefrences_for_ads", MODE_PRIVATE);

        // setting ads clicked at load time to 1
        adPrefs.edit().putInt("no_of_clicked", 1).commit();

        // bindViews must run before setListeners, which uses the views, and before the adapter,
        // which receives the time labels and the seek bar.
        bindViews();

        setListeners();

        loadAds();
        AdsLoader.create(this, adContainer).load();


        songAdapter = new SongGridAdapter(this, this, totalTimeText, currentTimeText, playProgress);


        loadAudioFileNames();

        // audioFileNames stays null if listing the assets folder failed, and then the song list is
        // empty.
        if (audioFileNames != null && audioFileNames.length > 0) {
            // The loop count comes from Tracks.items, and it pairs the i-th listed file with the
            // i-th image.
            for (int i = 0;i < Tracks.items.length;i++) {
                Ringtone r = new Ringtone();
                r.setName(audioFileNames[i]);
                // The path is relative to the assets root: the folder name from resources, a
                // slash, then the file name.
                r.setPath(this.getResources().getString(R.string
                        .folder_name_inside_assets_for_audio_files) + "/" + audioFileNames[i]);
                r.setImage(Tracks.items[i]);
                audioItems.add(r);
            }
        }

        // The items are set before the adapter is attached, so the ListView is filled with them at
        // once.
        songAdapter.setSongs(audioItems);

        songList.setAdapter(songAdapter);

        AdBanner adBanner = new AdBanner();
        View view1 = findViewById(R.id.rl_parent);
        adBanner.attach(view1, this);

        checkPermissions();





    }


    private void bindViews() {

        songList =  findViewById(R.id.listView_songs);
        shareButton = findViewById(R.id.imageView_share);
        rateButton = findViewById(R.id.imageView_rate);
        repeatButton = findViewById(R.id.imageView_repeat);
        moreAppsButton = findViewById(R.id.imageView_ringtone);
        optionsButton = findViewById(R.id.imageView_options);
        adContainer = findViewById(R.id.llbottom_for_ads);
        playProgress = findViewById(R.id.seekBar_play_progress);
        totalTimeText = findViewById(R.id.textView_total_time);
        currentTimeText = findViewById(R.id.textView_current_time);
    }



    private void setListeners() {

        // An empty handler, so tapping a row triggers nothing from here.
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a store search for the publisher name taken from resources and opens it
                // with ACTION_VIEW.
                String moreAppsUrl = "https://play.google.com/store/search?q=pub:" +
                        getResources().getString(R.string.more_apps_publisher_name);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(moreAppsUrl));
                startActivity(browserIntent);
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The market scheme points the installed store app at this app's own package name.
                String url = "market://details?id=" + getPackageName();

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plain-text share offered through a chooser, with the app name from resources in
                // both the subject and the body.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                //  Setting extra subject for email
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out The " + getResources()
                        .getString(R.string.app_name) + " for Android");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I am using the " + getResources()
                        .getString(R.string.app_name) + " Why don't you check it out on your " +
                        "Android phone? \n http://market.android.com/details?id=" +
                        getPackageName());

                startActivity(Intent.createChooser(shareIntent, "How do you want to share?"));
            }
        });



        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first, then turned back on by the delayed runnable below after 1200 ms.
                optionsButton.setEnabled(false);
                startOptionActivity();

                // Resets no_of_clicked to 1 on each tap, the same value onCreate writes.
                adPrefs.edit().putInt("no_of_clicked", 1).commit();
                // Re-enable the button after a short delay to avoid double taps
                Handler handlerOptions = new Handler();
                handlerOptions.postDelayed(new Runnable() {
                    public void run() {
                        optionsButton.setEnabled(true); }}, 1200);


            }
        });


        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the bar's range to 0 to 100; values from onProgressUpdate are shown on that scale.
        playProgress.setMax(100);
        // Only onStopTrackingTouch acts, so a seek is sent once when the finger lifts, not on
        // every move.
        playProgress.setOnSeekBarChangeListener(this);




    }


    /**
     * Opens RingtoneOptionActivity with the chosen asset path and image resource id; it marks
     * SET_AS so that the return runs the set-as ad check.
     */
    public void openRingtoneEditor(String file, int imageResId) {
        pendingAction = PendingAction.SET_AS;

        ringtoneIntent = new Intent(this,
                RingtoneOptionActivity.class);
        ringtoneIntent.putExtra("file", file);
        ringtoneIntent.putExtra("imagePath", imageResId);
        launchRingtoneOptions();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onTrackFinished() {
        // Redraws the list once the service reports that a track has ended.
        songAdapter.notifyDataSetChanged();
    }



    @Override
    public void onProgressUpdate(int progress, String current_time, String total_time) {
        // The service sends ready-formatted time strings, and this method only copies them to the
        // views.
        totalTimeText.setText(total_time);
        currentTimeText.setText(current_time);
        playProgress.setProgress(progress);
    }

    @Override
    public void onStopRequested() {
        // Passes -1 as the selected position and redraws, after the service reports a stop.
        songAdapter.setSelectedPosition(-1);
        songAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Ignored while unbound; otherwise the seek bar itself is handed to the service.
        if (service != null) {
            service.seekTo(seekBar);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binds again on every resume and undoes it in onStop, so the connection lasts only while
        // the activity is visible.
        bindMusicService();
        // Show the repeat icon matching the saved loop mode
        if (playPrefs.getBoolean("play_in_loop", getResources().getBoolean(R.bool
                .IsInLoopMode))) {
            repeatButton.setImageResource(R.drawable.btn_repeat_selected);
        } else {
            repeatButton.setImageResource(R.drawable.btn_repeat_normal);
        }

        // Also runs on the first launch, when pendingAction is NONE and nothing happens.
        handlePendingAction();

    }

    private void handlePendingAction() {
        Logger.info("MainActivity", "action: " + pendingAction);
        if (pendingAction == PendingAction.SET_AS) {
            showSetAsAdIfDue();
        } else if (pendingAction == PendingAction.OPTION) {
            showOptionAdIfDue();
        }
        // Reset in every case, so a later unrelated resume does not count toward an ad.
        pendingAction = PendingAction.NONE;
    }

    private void showSetAsAdIfDue() {
        // The counter defaults to 1 when absent. First return: 1 is below 2, so 2 is stored and a
        // load is requested. Second return: 2 with an ad ready, so the ad shows and the counter
        // goes back to 1. If no ad is ready, the counter keeps rising until a return finds one.
        int count = adPrefs.getInt("back_from_set_as", 1);
        Logger.info("MainActivity", "count: " + count);
        if (count >= 2 && setAsAd != null) {
            setAsAd.setFullScreenContentCallback(setAsAdCallback);
            setAsAd.show(this);
            adPrefs.edit().putInt("back_from_set_as", 1).commit();
            return;
        }
        adPrefs.edit().putInt("back_from_set_as", count + 1).commit();
        loadSetAsAd();
    }

    /**
     * Same counting rule as showSetAsAdIfDue, applied to back_from_option; any exception is caught
     * and printed.
     */
    public void showOptionAdIfDue() {
        try {
            int count = adPrefs.getInt("back_from_option", 1);
            Logger.info("MainActivity", "count: " + count);
            if (count >= 2 && optionAd != null) {
                optionAd.setFullScreenContentCallback(optionAdCallback);
                optionAd.show(this);
                adPrefs.edit().putInt("back_from_option", 1).commit();
                return;
            }
            adPrefs.edit().putInt("back_from_option", count + 1).commit();
            loadOptionAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bind in onResume, so each return rebinds and onServiceConnected registers
        // the listener again.
        unbindMusicService();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
            grantResults) {

        // Check which request we're responding to
        if (requestCode == 101) {
            // Make sure the request was successful
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On a grant, checkPermissions finds the permission present and requests nothing
                // more.
                checkPermissions();
            }
        } else if (requestCode != 102) {
            return;
        }
    }

    /**
     * Lists the file names in the assets subfolder named by the resource string. On IOException,
     * audioFileNames keeps its old value, which is null on the first run.
     */
    public void loadAudioFileNames() {
        AssetManager assetManager = getAssets();

        try {

            audioFileNames = assetManager.list(getResources().getString(R.string
                    .folder_name_inside_assets_for_audio_files));

        } catch (IOException e) {
            adPrefs.edit().putInt("no_of_clicked", 1).commit();
            e.printStackTrace();
        }


    }

    public boolean isPlaying() {

        // False while unbound, because service is null until onServiceConnected.
        return service != null && service.isPlaying();
    }

    public void playTrack(int trackIndex, String audioFileName) {

        // Does nothing while unbound; otherwise the service toggles the given track index and
        // file.
        if (service != null)
            service.toggleTrack(trackIndex, audioFileName);

    }

    /**
     * Values for pendingAction: which screen, if any, was opened before the current resume.
     */
    public enum PendingAction {
        NONE,
        SET_AS,
        OPTION
    }
}
