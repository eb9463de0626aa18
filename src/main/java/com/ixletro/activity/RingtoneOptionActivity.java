/*
 * Lets the user make a bundled audio asset, named by the "file" extra, the device ringtone,
 * notification sound, alarm or a contact's ringtone. A tap copies the asset to external storage.
 * setAsSystemSound then finds or inserts the copy's MediaStore row and hands that URI to
 * RingtoneManager, while setAsContactRingtone writes the copy's path into the picked contact.
 * Permission prompts and the write-settings screen can interrupt this flow, so setAsSystemSound
 * saves its arguments in fields that retrySetRingtone replays from onActivityResult. While
 * resumed, the activity is bound to MyForeGroundService as its playback listener.
 */
package com.ixletro.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rs.IslamicRingtones.R;
import com.ixletro.service.MyForeGroundService;

import util.AdBanner;
import util.AdsLoader;
import util.AudioPlayer;
import util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RingtoneOptionActivity extends AppCompatActivity
		implements MyForeGroundService.PlaybackListener {
	/**
	 * Entries 0, 1 and 3 double as the type strings that downloadAndSet and setAsSystemSound
	 * compare against ("Ringtone", "Notification", "Alarm"). Renaming them changes which default,
	 * if any, gets set.
	 */
	final CharSequence[] typeLabels = {
			"Ringtone", "Notification", "Contact Ringtone", "Alarm", "More ringtones"};
	private String fileName;
	private int imageResId;
	private FrameLayout adsContainer;
	private ImageView backButton;
	private MyForeGroundService service;
	private SharedPreferences adsPrefs;
	/**
	 * Together with displayName and filePath, this holds the last arguments passed to
	 * setAsSystemSound, so retrySetRingtone can repeat that call after the write-settings screen
	 * returns.
	 */
	private String ringtoneType;
	private String displayName;
	private String filePath;

	@Override
	public void onRequestPermissionsResult(int requestCode,
											  String[] permissions,
											  int[] grantResults) {
		super.onRequestPermissionsResult(
				requestCode, permissions, grantResults
		);

		// Code 101 is the WRITE_CONTACTS request. A grant calls requestContactsPermission, which
		// asks again only if the permission is still missing. Code 102 needs no action here.
		switch (requestCode) {
			case 101:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
					requestContactsPermission();
			case 102:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ringtone_option);
		fileName = getIntent().getStringExtra("file");
		imageResId = getIntent().getIntExtra("imagePath", 0);

		adsPrefs = getSharedPreferences("prefrences_for_ads", Context.MODE_PRIVATE);

		initViews();
		bindClickListeners();

		loadAds();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Bound on each resume and unbound in onStop.
		bindToService();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishActivity();
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			RingtoneOptionActivity.this.service = ((MyForeGroundService.ServiceBinder)service).getService();
			// Registers this activity as the playback listener as soon as the service is
			// available. The listener callbacks at the end of the class are empty.
			RingtoneOptionActivity.this.service.setListener(RingtoneOptionActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			Log.e("RingtoneOptionActivity", "onServiceDisconnected  disconnected......................................................... ");

		}
	};
	private void bindToService() {
		Intent intent = new Intent(this, MyForeGroundService.class);
		this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	private void requestContactsPermission() {
		// Below API 23, permissions are granted at install time, so nothing is requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_CONTACTS}, 101
				);
				return;
			}
		}
	}
	private boolean checkStoragePermission() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.e("RingtoneOptionActivity", "checkPermissions  WRITE_EXTERNAL_STORAGE................ ");
			// From API 33 on, WRITE_EXTERNAL_STORAGE has no effect for apps, so the check is
			// skipped and true is returned.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				return true;
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						103
				);
				// Returns false right after the request, so the caller stops and the user must tap
				// again once permission is granted.
				return false;
			}
		}
		return true;
	}

	private void initViews() {
		adsContainer = findViewById(R.id.llbottom_for_ads);
		backButton = findViewById(R.id.iv_back);
		new AdBanner().attach(findViewById(R.id.rl_parent), this);
		TextView tvSongTitle = findViewById(R.id.tv_setas_name);
		// The title is the text between the first "-" and the first ".mp3". For example,
		// "01-Azan.mp3" gives dash 2 and extension 7, so the title is "Azan". Without a dash, dash
		// is -1 and the whole name before ".mp3" is used. Without ".mp3", substring throws.
		int dash = fileName.indexOf("-");
		int extension = fileName.indexOf(".mp3");
		tvSongTitle.setText(fileName.substring(dash + 1, extension));
	}
	private void finishActivity() {
		finish();
	}
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each icon and its label share a case, so either view triggers the same action. The
			// contact option opens the contact picker first instead of copying right away.
			switch (v.getId()) {
				case R.id.iv_set_ringtone:
				case R.id.tv_set_ringtone:
				{
					downloadAndSet(typeLabels[0].toString(), fileName);
				}
				break;
				case R.id.iv_set_notification:
				case R.id.tv_set_notification: {
					downloadAndSet(typeLabels[1].toString(), fileName);
				}

				break;
				case R.id.tv_set_contact:
				case R.id.iv_set_contact: {
					pickContact();
				}
				break;
				case R.id.iv_set_alarm:
				case R.id.tv_set_alarm:
					downloadAndSet(typeLabels[3].toString(), fileName);
				break;
				case R.id.iv_back: {
					finishActivity();
				}
					break;
				default:
					break;
			}
		}
	};

	private void bindClickListeners() {
		findViewById(R.id.tv_set_ringtone).setOnClickListener(clickListener);
		findViewById(R.id.iv_set_ringtone).setOnClickListener(clickListener);
		findViewById(R.id.tv_set_notification).setOnClickListener(clickListener);
		findViewById(R.id.iv_set_notification).setOnClickListener(clickListener);

		findViewById(R.id.tv_set_contact).setOnClickListener(clickListener);
		findViewById(R.id.iv_set_contact).setOnClickListener(clickListener);
		findViewById(R.id.tv_set_alarm).setOnClickListener(clickListener);
		findViewById(R.id.iv_set_alarm).setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
	}
	private void loadAds() {
		AdsLoader.create(this, adsContainer).load();
	}
	@Override
	protected void onStop() {
        super.onStop();
        // unbindService throws when the connection is not currently bound, hence the try block in
        // unbindFromService.
        unbindFromService();
	}
	private void unbindFromService(){
		try {
			if (serviceConnection != null) {
				this.unbindService(serviceConnection);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public void downloadAndSet(String type, String item) {
		Log.e("RingtoneOptionActivity", "Download_sdcard_Ringtone_notification_alarm called for Ringtone................ ");

		// The steps run in order: storage permission, then storage state, then the asset copy,
		// then MediaStore registration. Any early return leaves every system setting unchanged.
		if(!checkStoragePermission())
			return;
		if(!AudioPlayer.isExternalStorageAvailable() || AudioPlayer.isExternalStorageReadOnly() ){
			Toast.makeText(this, "Can't save set. Storage not available.", Toast.LENGTH_SHORT).show();
			return;
		}
		String path;
		// Up to API 29 the copy goes into folder_name_for_songs/type, e.g. .../folder/Ringtone,
		// with both levels made by mkdirs. mkdirs returns false rather than throwing when the
		// folder already exists. Later versions write into the shared Ringtones directory.
		if(Build.VERSION.SDK_INT <= 29){
			path = Environment.getExternalStorageDirectory()
					+ "/" + getResources().getString(R.string.folder_name_for_songs);
			File dir = new File(path);
			try {
				dir.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			path = path + "/" + type;
			File file = new File(path);
			try {
				file.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			path = Environment.getExternalStorageDirectory() + "/Ringtones/";
		}

		// The destination keeps the asset's file name, so copying the same item again overwrites
		// the earlier copy.
		File file2 = new File(path, item);
		AssetManager assetManager = getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(getResources().getString(R.string.folder_name_inside_assets_for_audio_files)
					+ "/" + item);

		} catch (Exception e) {
		}
		try {
			// Streams the asset in 1 KB chunks until read returns -1. An IOException shows
			// action_not_complete and returns before any sound is registered.
			byte[] bytes = new byte[1024];
			out = new FileOutputStream(file2);
			while (true) {
				int read = in.read(bytes);
				if (read == -1) {
					break;
				}
				out.write(bytes, 0, read);
			}
			out.close();
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.action_not_complete), Toast.LENGTH_LONG).show();
			return;
		} finally {
			AudioPlayer.closeQuietly(in, out);
		}

		// Only the three system sound types go on to MediaStore registration.
		if (type.equals("Ringtone") || type.equals("Alarm") || type.equals("Notification")) {
			setAsSystemSound(file2.getAbsolutePath(), type, item);

			return;
		}
		if (type.equals("Contact_ringtone")) {
			return;
		}

	}

	public void setAsContactRingtone(Uri uri, String item) {
		// The id and lookup key of the picked row are combined into a lookup URI, which becomes
		// the target of the CUSTOM_RINGTONE update below.
		String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY};
		Cursor cursor = getContentResolver().query(uri, projection, null , null, null);
		cursor.moveToFirst();

		Uri contactUri = null;
		long contactId;
		String lookupKey;
		try{
			contactId = cursor.getLong(0);
			lookupKey = cursor.getString(1);
			contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
			if(contactUri == null)
				return;
		} catch (Exception e){
		} finally {
			cursor.close();
		}

		String path;
		if(Build.VERSION.SDK_INT <= 29) {
			path = Environment.getExternalStorageDirectory()
					+ "/" + getResources().getString(R.string.folder_name_for_songs);
			File dir = new File(path);
			try {
				dir.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Up to API 29, contact copies go into their own contact_ringtone subfolder. Newer
			// versions share the Ringtones directory with system sounds.
			path = path + "/" + "contact_ringtone";
			File file = new File(path);
			try {
				file.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			path = Environment.getExternalStorageDirectory() + "/" + "Ringtones/";
		}

		InputStream inputStream = null;
		OutputStream outputStream = null;
		File downloadPath = new File(path, item);
		AssetManager assetManager = getAssets();
		try {
			inputStream = assetManager.open(getResources().getString(R.string.folder_name_inside_assets_for_audio_files)
					+"/" +item);
		} catch (Exception e){
		}


		try {
			byte[] bytes = new byte[1024];
			outputStream = new FileOutputStream(downloadPath);
			while (true){
				int read = inputStream.read(bytes);
				if(read == -1) {
					break;
				}else {
					outputStream.write(bytes, 0, read);
				}
			}
			outputStream.close();
		} catch (IOException e){
			Toast.makeText(this, getString(R.string.action_not_complete), Toast.LENGTH_LONG).show();
			return;
		} finally {
			AudioPlayer.closeQuietly(inputStream, outputStream);
		}

		ContentValues contentValues = new ContentValues();
		// CUSTOM_RINGTONE receives the plain file path of the copy, not a content URI.
		contentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, downloadPath.getAbsolutePath());

		getContentResolver().update(contactUri, contentValues, null, null);

		Toast.makeText(this, "Set as contact ringtone", Toast.LENGTH_SHORT).show();
	}

	public boolean ensureWriteSettingsPermission() {
		// Returns true at once below API 23 or when write-settings access is already granted.
		// Otherwise it shows the dialog and returns false, so setAsSystemSound does nothing for
		// now.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {


			final Dialog dialog = new Dialog(this);
			// A non-cancelable dialog can only be closed through the allow or deny views.
			dialog.setCancelable(false);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_system_settings);
			TextView txt_allow = dialog.findViewById(R.id.txt_allow);
			TextView txt_deny = dialog.findViewById(R.id.txt_deny);

			txt_allow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// Opens the system write-settings screen for this package. Its result
						// arrives in onActivityResult with code 102, which checks canWrite and
						// retries.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 102);
					} else {
						ActivityCompat.requestPermissions(RingtoneOptionActivity.this, new String[]{Manifest.permission.WRITE_SETTINGS}, 102);
					}
					dialog.dismiss();
				}
			});

			txt_deny.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});

			dialog.show();
			return false;
		} else {
			return true;
		}
	}


	public void retrySetRingtone() {
		try {
			// Replays the last request with the fields saved by setAsSystemSound. Any failure is
			// logged and shown as a toast instead of propagating.
			setAsSystemSound(this.filePath, this.ringtoneType, this.displayName);
		} catch (Exception e) {
			Logger.error(e);
			Toast.makeText(this, getString(R.string.action_not_complete), Toast.LENGTH_LONG).show();
		}
	}

	public void setAsSystemSound(String filePath, String type, String displayName) {
		// Saved before the permission check so that a later retry can repeat this exact call.
		ringtoneType = type;
		this.displayName = displayName;
		this.filePath = filePath;
		if (ensureWriteSettingsPermission()) {
			File file = new File(filePath);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, displayName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, AudioPlayer.getMimeType(file.getAbsolutePath()));
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.Audio.AudioColumns.ARTIST, getString(R.string.app_name));
			// The row is flagged as ringtone, notification and alarm all at once, and not as
			// music, whatever the type.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);


			Uri uri;
			try {
				// After API 29 no row is inserted. The copy is looked up by a DISPLAY_NAME equal
				// to displayName, the asset file name. When several rows match, the loop keeps the
				// last one in title order.
				if(Build.VERSION.SDK_INT > 29) {
					Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					String[] projection = new String[]{
							MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media._ID,
							MediaStore.Audio.Media.DISPLAY_NAME,
							MediaStore.Audio.Media.DATA
					};

					String selection = MediaStore.Audio.Media.DISPLAY_NAME + "=?";
					String[] selectionArgs = new String[]{displayName};

					String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
					Cursor cursor = getContentResolver().query(audioUri, projection, selection, selectionArgs, sortOrder);
					uri = null;
					if (cursor != null) {
						int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
						int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
						int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
						while (cursor.moveToNext()) {
							long id = cursor.getLong(idColumn);
							String name = cursor.getString(nameColumn);
							String dataPath = cursor.getString(dataColumn);
							Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(dataPath), id);
							uri = contentUri;
							Log.d("RingtoneOptionActivity", "set_Ringtone_notification_alarm called. name: " + name + ", songUri: " + dataPath + ", ring: ring");
							Log.d("RingtoneOptionActivity", "set_Ringtone_notification_alarm called. contentUri: " + contentUri);
						}
						cursor.close();
					}
				}else {
					// Up to API 29, any existing row with the same DATA path is deleted first, so
					// the insert creates one fresh entry for this file.
					uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
					// Delete old entry if exists
					getApplicationContext()
							.getContentResolver()
							.delete(
									uri, MediaStore.MediaColumns.DATA + "=?",
									new String[]{file.getAbsolutePath()}
							);
					Log.e("RingtoneOptionActivity", "set_Ringtone_notification_alarm called  delete successfully.");
					uri = getContentResolver().insert(uri, values);
				}
				// Shown when no MediaStore entry was found or inserted. The current default is
				// then left as it is.
				if (uri == null) {
					Toast.makeText(
							this, "Can't set " + type + ", Please try again.", Toast.LENGTH_SHORT
					).show();
					return;
				}

				// The type picks the RingtoneManager category; a type matching none of the three
				// leaves every default unchanged.
				if (type.equals("Ringtone"))
					RingtoneManager.setActualDefaultRingtoneUri(
							getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri
					);
				else if (type.equals("Alarm"))
					RingtoneManager.setActualDefaultRingtoneUri(
							this, RingtoneManager.TYPE_ALARM, uri
					);
				else if (type.equals("Notification"))
					RingtoneManager.setActualDefaultRingtoneUri(
							this, RingtoneManager.TYPE_NOTIFICATION, uri
					);
			} catch (Throwable e) {
				// Any failure from the query, the insert or RingtoneManager is logged here and not
				// rethrown.
				Log.e("RingtoneOptionActivity", "set_Ringtone_notification_alarm. failed to set Ringtone................ \n" +
						e.getLocalizedMessage());
			}

			Toast.makeText(this, "Set as " + type, Toast.LENGTH_SHORT).show();
		}
	}
	public void pickContact() {
		if(!checkStoragePermission())
			return;
		// Lists phone-number rows from the contacts provider. The choice comes back to
		// onActivityResult with code 100.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(intent, 100);
	}
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		switch (reqCode) {
			case 100: {
				if (resultCode == RESULT_OK) {
					try {
						// Any exception while setting the contact ringtone triggers a
						// WRITE_CONTACTS request. The user then has to pick the contact again.
						this.setAsContactRingtone(data.getData(), this.fileName);
					} catch (Exception e) {
						requestContactsPermission();
					}
				}
				break;
			}
			case 102: {
				// Retries only if write-settings access was actually granted on the system screen.
				if (Settings.System.canWrite(this)) {
					this.retrySetRingtone();
				}
				break;
			}
		}
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}

	/**
	 * The service's playback callbacks are not used by this screen.
	 */
	@Override
	public void onProgressUpdate(int progress, String elapsed, String duration) {

	}

	@Override
	public void onTrackFinished() {

	}

	@Override
	public void onStopRequested() {

	}
}
