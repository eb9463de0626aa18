/*
 * Binds each tune row to a name label and three buttons: play/pause, save, and set as ringtone.
 * Play clicks hand the row position to PlayRadio, which streams the row's URL through the
 * adapter's single MediaPlayer while holding a Wi-Fi lock. Save and ringtone clicks hand it to
 * DownloadFile, which copies the URL into the Download folder; the ringtone path then registers
 * that file with MediaStore and makes it the default ringtone. Play state lives in each
 * RowItemMain's isPlaying and isPause flags, which the click handler flips and getView reads back
 * after notifyDataSetChanged to pick the play or pause icon.
 */
package com.rs.islamicringtones;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import util.AudioPlayer;

public class AdapterMain extends ArrayAdapter<RowItemMain> {
	private Activity context;
	private ArrayList<RowItemMain> items;
	/**
	 * Only slot 0 is ever written. It carries the clicked row position as text to PlayRadio and
	 * DownloadFile, which each get their own copy.
	 */
	private String[] myTaskParams = new String[3];
	private int position_;
	private WifiLock wifiLock;
	/**
	 * Shared by every row of this adapter and created once here. PlayRadio calls reset() on it, so
	 * starting one tune stops whatever another row was playing.
	 */
	private MediaPlayer player;

	public AdapterMain(Activity context, ArrayList<RowItemMain> items) {
		super(context, 0, items);
		this.context = context;
		this.items = items;

		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Acquired in PlayRadio so the network stays up while a tune streams, and released when
		// it stops, ends or fails. One release frees it however often it was acquired.
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
		wifiLock.setReferenceCounted(false);

		player = new MediaPlayer();

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderItem viewHolder;
		RowItemMain rowItem = getItem(position);
		LayoutInflater inflater;

		// A recycled row already carries its holder in the tag, so the findViewById lookups run
		// only for newly inflated rows.
		if (convertView == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_item, null);
			viewHolder = new ViewHolderItem();
			viewHolder.name = convertView.findViewById(R.id.tv_name);

			viewHolder.save = convertView.findViewById(R.id.tv_save);

			viewHolder.play = convertView.findViewById(R.id.tv_play);

			viewHolder.ringtone = convertView.findViewById(R.id.tv_ringtone);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}
		position_ = position;

		// The icon is set from the row's flag on every bind because a recycled view may still show
		// the previous row's icon.
		if (items.get(position).isPlaying) {
			viewHolder.play.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.btn_pause, 0, 0);
		} else {
			viewHolder.play.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.btn_play, 0, 0);
		}

		viewHolder.name.setText(rowItem.getTuneName());

		final ViewHolderItem item = viewHolder;

		viewHolder.play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// check if play or not
				if (!rowItem.getIsPlaying()) {

					// Resuming a paused row goes through PlayRadio again, which resets the player
					// and prepares the URL afresh, so the tune starts from the beginning rather
					// than where it stopped.
					if (rowItem.getIsPause()) {
						myTaskParams[0] = "" + position;
						new PlayRadio().execute(myTaskParams.clone());

						item.play.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.btn_pause, 0, 0);
						rowItem.setIsPause(false);
						rowItem.setIsPlaying(true);

						notifyDataSetChanged();

					} else {

						if (player != null) {
							stopPlayer();
						}
						myTaskParams[0] = "" + position;
						new PlayRadio().execute(myTaskParams.clone());
						rowItem.setIsPlaying(true);
						rowItem.setIsPause(false);
						item.play.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.btn_pause, 0, 0);

						// The listener is replaced on each fresh start so it refers to this
						// click's row. When the tune ends on its own, it releases the Wi-Fi lock
						// and puts the row back to the play icon.
						player.setOnCompletionListener(new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								Log.e("Test", "Completion Listener");
								wifiLock.release();
								item.play.setCompoundDrawablesWithIntrinsicBounds(
										0, R.drawable.btn_play, 0, 0);
								rowItem.setIsPlaying(false);

								notifyDataSetChanged();
							}
						});

						notifyDataSetChanged();
					}
				} else if (rowItem.getIsPlaying()) {

					stopPlayer();

					rowItem.setIsPlaying(false);
					item.play.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.btn_play, 0, 0);
					rowItem.setIsPause(true);

				}
				notifyDataSetChanged();

				// Clears isPlaying on every row whose id differs from this one, so other rows fall
				// back to the play icon on the refresh.
				toggle(rowItem);
			}
		});

		viewHolder.ringtone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				myTaskParams[0] = "" + position;
				// The tune is registered only once DownloadFile has saved it whole.
				new DownloadFile() {
					@Override
					protected void onPostExecute(String url) {
						super.onPostExecute(url);
						// A null url means the download was refused or failed, so nothing is
						// registered.
						if (url == null) {
							return;
						}
						Log.e("pos", position + " ");
						String fileName = Environment.getExternalStorageDirectory()
								+ "/Download/" + items.get(position).getTuneName()
								+ ".mp3";
						Log.e("Path", fileName);
						File tune = new File(fileName);
						// The path is rebuilt from the tune name and checked again against the
						// Download folder. A name whose ../ segments resolve outside it is never
						// written to MediaStore.
						if (!isInDirectory(new File(Environment
								.getExternalStorageDirectory(), "Download"), tune)) {
							return;
						}

						// Marks the entry as a ringtone only. The content URI is chosen from the
						// file path, and the URI of the inserted row becomes the default ringtone.
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DATA, tune.getAbsolutePath());
						values.put(MediaStore.MediaColumns.TITLE, items.get(position)
								.getTuneName());
						values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
						values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
						values.put(MediaStore.Audio.Media.IS_ALARM, false);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);

						Uri uri = MediaStore.Audio.Media.getContentUriForPath(tune
								.getAbsolutePath());
						Uri newUri = context.getContentResolver().insert(uri, values);

						RingtoneManager.setActualDefaultRingtoneUri(context,
								RingtoneManager.TYPE_RINGTONE, newUri);
					}
				}.execute(myTaskParams.clone());

			}
		});

		viewHolder.save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myTaskParams[0] = "" + position;
				new DownloadFile().execute(myTaskParams.clone());

			}
		});

		return convertView;
	}

	class ViewHolderItem {
		TextView name, play, save, ringtone;

	}

	/**
	 * Only isPlaying is cleared here; isPause on the other rows is left as it was. One refresh
	 * after the loop rebinds all changed rows.
	 */
	public void toggle(RowItemMain row) {

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId() != row.getId()) {
				items.get(i).setIsPlaying(false);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * The Wi-Fi lock is released even when nothing was playing, which happens on the pause path
	 * and before each fresh start.
	 */
	public void stopPlayer() {
		if (player.isPlaying()) {
			player.stop();
		}
		wifiLock.release();
	}

	/**
	 * Resolves both paths canonically and requires the file to lie below dir; the trailing
	 * separator keeps a sibling folder from passing. For example, dir /sdcard/Download gives base
	 * /sdcard/Download/, so /sdcard/Download2/x.mp3 fails and /sdcard/Download/x.mp3 passes. Any
	 * IOException counts as outside.
	 */
	private static boolean isInDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * params[0] is the row position. prepare() blocks, so it runs off the UI thread while the
	 * dialog shows. The result is false when the tune could not be played.
	 */
	class PlayRadio extends AsyncTask<String, String, Boolean> {

		ProgressDialog dialog;
		int pos;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(context);
			dialog.show();
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.progressdialog);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				// Order matters: reset() returns the shared player to idle, so setDataSource is
				// legal even after an earlier tune. prepare() then blocks until the stream is
				// ready and start() begins playback.
				wifiLock.acquire();
				player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
				player.reset();
				// Kept in a field so onPostExecute can clear the right row when playback fails.
				pos = Integer.parseInt(params[0]);

				Log.e("Url", items.get(pos).getUrl());
				player.setDataSource(items.get(pos).getUrl());
				player.prepare();
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean played) {
			super.onPostExecute(played);

			dialog.dismiss();
			// On failure the lock and the row flag are undone here on the UI thread, where the
			// list can be refreshed and the toast shown.
			if (!played) {
				wifiLock.release();
				items.get(pos).setIsPlaying(false);
				notifyDataSetChanged();
				Toast.makeText(context, "Tune could not be played.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Copies the row's URL into Download/<tune name>.mp3 on external storage. The result is the
	 * URL once the copy is whole, or null when it was refused or failed.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(context);
			dialog.show();
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.progressdialog);
		}

		@Override
		protected String doInBackground(String... params) {

			InputStream input = null;
			OutputStream output = null;
			try {

				int pos = Integer.parseInt(params[0]);

				Log.e("Pos", pos + " ");
				URL url = new URL(items.get(pos).getUrl());
				URLConnection connection = url.openConnection();
				connection.connect();

				int fileLength = connection.getContentLength();

				File storagePath = Environment.getExternalStorageDirectory();

				// The tune name comes from the server response, so the containment check below
				// runs before any file is opened.
				File tune = new File(storagePath + "/Download", "" + items.get(pos).getTuneName() +".mp3");
				if (!isInDirectory(new File(storagePath, "Download"), tune)) {
					return null;
				}

				// A second stream is opened from the URL; the first connection is used only for
				// its reported length.
				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(tune);

				byte data[] = new byte[1024];

				// now write the file on sdcard
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// Progress is a percentage of the reported length: after 2048 of 4096 bytes,
					// total*100/fileLength gives 50.
					publishProgress((int) ((total * 100) / fileLength));
					output.write(data, 0, count);
				}

				// Success is returned only after the bytes are flushed to the file. The finally
				// block passes both streams, possibly null, to AudioPlayer.closeQuietly on every
				// exit.
				output.flush();
				output.close();
				input.close();
				return items.get(pos).getUrl();
			} catch (Exception e) {
				return null;
			} finally {
				AudioPlayer.closeQuietly(input, output);
			}
		}

		@Override
		protected void onPostExecute(String url) {
			super.onPostExecute(url);

			// The ringtone subclass calls this first, so the toast shows even when registration is
			// later skipped.
			dialog.dismiss();
			Toast.makeText(context, url == null ? "File could not be downloaded."
					: "File Downloaded Succesfully.", Toast.LENGTH_SHORT).show();
		}

	}
}
