/*
 * Settings screen that stores the loop-playback flag and the playback volume in the
 * "prefrences_for_play_loop" preferences, and pushes volume changes to MyForeGroundService while
 * bound to it. onCreate loads the stored values into the checkbox and a 0–10 SeekBar, wires the
 * rate, share, back, privacy-link and consent views, then loads a banner into adsContainer. The
 * service is bound in onResume and unbound in onStop. Volume changes made before the connection
 * arrives only reach the preferences.
 */
package com.ixletro.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.rs.IslamicRingtones.R;
import com.ixletro.service.MyForeGroundService;

import util.AdsLoader;
import util.ConsentManager;
import util.Logger;

public class OptionsPage extends Activity implements

OnSeekBarChangeListener{

	FrameLayout adsContainer;
	CheckBox loopCheckBox;
	SeekBar volumeSeekBar;
	private RelativeLayout rateAppLayout, shareAppLayout;
	private SharedPreferences prefs;
	private TextView privacyText;
	/**
	 * Set by serviceConnection once binding completes and cleared on disconnect. It is null before
	 * that, so each volume push checks it first.
	 */
	private MyForeGroundService service;

	private void loadAds() {
		AdsLoader.create(this, adsContainer).load();

	}

	private  void bindToService() {
		Intent intent = new Intent(this, MyForeGroundService.class);
		this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a MyForeGroundService.ServiceBinder; any other binder makes this
			// cast throw.
			OptionsPage.this.service = ((MyForeGroundService.ServiceBinder)service).getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			Log.e("OptionsPage", "onServiceDisconnected  disconnected......................................................... ");
		}
	};


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.option_page_layot);
		prefs = getSharedPreferences("prefrences_for_play_loop", Context.MODE_PRIVATE);
		loopCheckBox=findViewById(R.id.checkBox_play_loop);
		// Falls back to the IsInLoopMode resource when nothing has been saved yet, so on first
		// launch the checkbox shows the build default.
		loopCheckBox.setChecked(prefs.getBoolean("play_in_loop", this.getResources().getBoolean(R.bool.IsInLoopMode)));
		volumeSeekBar = findViewById(R.id.seekBar_volume_up_down);
		rateAppLayout = findViewById(R.id.relativeLayout_rate_app);
		shareAppLayout = findViewById(R.id.relativeLayout_share_app);
		ImageView backButton = findViewById(R.id.iv_back);
		adsContainer=findViewById(R.id.llbottom_for_ads);
		privacyText=findViewById(R.id.tv_privacy);
		privacyText.setClickable(true);
		privacyText.setMovementMethod(LinkMovementMethod.getInstance());
		String link=getString(R.string.privacy_url);
		privacyText.setText(Html.fromHtml(link));
		// A maximum of 10 makes progress/10 a volume from 0.0 to 1.0 in 0.1 steps, so the default
		// of 4 becomes 0.4.
		volumeSeekBar.setMax(10);
		// The listener is attached before setProgress, so restoring a saved value other than 0
		// fires onProgressChanged and rewrites that same value. The service is not bound yet at
		// this point, so only the preference is touched.
		volumeSeekBar.setOnSeekBarChangeListener(this);
		volumeSeekBar.setProgress(prefs.getInt("app_volume", 4));

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});



		loopCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					// commit writes synchronously on the UI thread. Each toggle stores the new
					// checkbox state under play_in_loop.
					prefs.edit().putBoolean("play_in_loop", true).commit();
				}
				else {
					prefs.edit().putBoolean("play_in_loop", false).commit();
				}
			}
		});

		rateAppLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The market: scheme opens the store listing for this app's own package name.
				final String url = "market://details?id="+ OptionsPage.this.getPackageName();
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				OptionsPage.this.startActivity(intent);
			}

		});


		shareAppLayout.setOnClickListener( new OnClickListener(){
			@Override
            public void onClick( View v ) {
				final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "Check out The " + OptionsPage.this.getResources().getString(R.string.app_name) +  " for Android");
				intent.putExtra(Intent.EXTRA_TEXT, "Hi, I am using the " + OptionsPage.this.getResources().getString(R.string.app_name) +
						" Why don't you check it out on your Android phone? \n http://market.android.com/details?id="+ OptionsPage.this.getPackageName());
                // Wrapping the intent in a chooser lets the user pick the sharing app each time.
                OptionsPage.this.startActivity(Intent.createChooser(intent, "How do you want to share?"));
            }
        });

		consentText=findViewById(R.id.tv_consent);

		// The consent entry is visible only when ConsentManager reports that consent is required.
		// The click handler below is attached either way.
		if (ConsentManager.isConsentRequired()){
			consentText.setVisibility(View.VISIBLE);
		}else {
			consentText.setVisibility(View.GONE);
		}

		consentText.setOnClickListener(view -> {
			showConsentDialog(view);
		});

		loadAds();
	}

	private TextView consentText;

	private void showConsentDialog(View v) {
		ConsentManager.showConsentForm(OptionsPage.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs on every change, including programmatic ones. Both channels get the same level,
		// e.g. progress 7 gives 0.7 on left and right.
		prefs.edit().putInt("app_volume", seekBar.getProgress()).commit();
		try {
			if (service != null){
				service.setVolume((float)seekBar.getProgress()/10, (float)seekBar.getProgress()/10);
			}
		}
		catch(Exception e){
			Logger.error(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding here and unbinding in onStop gives each visible period one connection.
		bindToService();


	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (serviceConnection != null)
			unbindService(serviceConnection);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saves and applies the final position again once the user releases the thumb.
		prefs.edit().putInt("app_volume", seekBar.getProgress()).commit();
		try {
			if (service != null){
				service.setVolume((float)seekBar.getProgress()/10, (float)seekBar.getProgress()/10);
			}
		}
		catch(Exception e){
			Logger.error(e);
		}
	}
}
