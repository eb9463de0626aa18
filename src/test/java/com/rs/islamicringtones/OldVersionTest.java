/*
 * Robolectric tests for this package's MainActivity, AdapterMain and detail screen. They run
 * against a local HTTP server from TuneServer that serves three mp3 files from a temp folder, on
 * the port taken from BASE_URL. Results arrive asynchronously, so await keeps idling the main
 * looper until a condition holds. The tests cover listing, the empty list, search filtering and
 * the share intent, streaming playback with the wifi lock and the play/pause icons, playback
 * failure, downloads into Download, setting a ringtone and refusing a tune name that leaves
 * Download.
 */
package com.rs.islamicringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import com.ixletro.TestHost;
import com.ixletro.TestProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import tuneserver.TuneServer;

/** The older version's screens, against the tune server stand-in on BASE_URL's port. */
@RunWith(RobolectricTestRunner.class)
public class OldVersionTest {
    /**
     * The server's files are named after these tunes; the listing test expects them in this order.
     */
    private static final String[] TUNES = {"Allahu Akbar", "Nabi Salam", "Ya Nabi"};
    private HttpServer server;
    private File folder;
    private File download;

    @Before
    public void setUp() throws Exception {
        // Every data source reports TRACK_MILLIS as its duration, so prepare succeeds for any
        // streamed URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TestHost.TRACK_MILLIS, 0));
        folder = Files.createTempDirectory("tunes").toFile();
        // Each tune file holds the same bytes as the bundled asset, so a download is checked by
        // comparing file lengths.
        byte[] mp3 = Files.readAllBytes(Paths.get("src/main/assets/tones/01-Adhan.mp3"));
        for (String tune : TUNES) {
            Files.write(new File(folder, tune + ".mp3").toPath(), mp3);
        }
        // The external Download folder, which the save and ringtone paths write into; created in
        // advance.
        download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
    }

    @After
    public void tearDown() {
        // The server is only started by open(); the detail-screen test never starts one.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about five seconds in all, running main-looper
     * tasks each round; the final assert fails the test if the condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private MainActivity open() throws Exception {
        // The port comes from BASE_URL so the app's requests reach this server; it is started
        // before the activity so the first request finds it listening.
        server = TuneServer.start(folder, Uri.parse(RuntimeEnvironment.getApplication()
                .getString(R.string.BASE_URL)).getPort());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity openWithList() throws Exception {
        MainActivity activity = open();
        // adapter stays null until the list has arrived.
        await(() -> activity.adapter != null);
        return activity;
    }

    /**
     * Joins the tune names of all adapter items with commas; an empty adapter gives "".
     */
    private static String names(ListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(i == 0 ? "" : ",").append(((RowItemMain) adapter.getItem(i)).getTuneName());
        }
        return names.toString();
    }

    @Test
    public void listsTheServersTunes() throws Exception {
        MainActivity activity = openWithList();
        ListView list = activity.findViewById(R.id.lv_main);
        assertEquals("Allahu Akbar,Nabi Salam,Ya Nabi", names(list.getAdapter()));
        View row = list.getChildAt(2);
        // The third row shows the third tune's name.
        assertEquals("Ya Nabi", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void emptyListSaysNoDataFound() throws Exception {
        // An empty folder makes the server return no tunes.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        MainActivity activity = open();
        await(() -> "No Data Found.".equals(ShadowToast.getTextOfLatestToast()));
        // No tunes means no adapter is created.
        assertNull(activity.adapter);
    }

    @Test
    public void searchFiltersByWordPrefixAndShareCarriesAppLink() throws Exception {
        MainActivity activity = openWithList();
        // A MenuBuilder lets the test call onCreateOptionsMenu itself and reach the search view.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        ListView list = activity.findViewById(R.id.lv_main);
        // "nab" matches the start of a word in two names, "Nabi Salam" and "Ya Nabi".
        search.setQuery("nab", false);
        assertEquals("Nabi Salam,Ya Nabi", names(list.getAdapter()));
        // Matching ignores case: "AKB" finds "Akbar".
        search.setQuery("AKB", false);
        assertEquals("Allahu Akbar", names(list.getAdapter()));
        // "abi" occurs only mid-word, so nothing matches.
        search.setQuery("abi", false);
        assertEquals("", names(list.getAdapter()));
        // A query of two words matches nothing, even though it equals a full name.
        search.setQuery("Nabi Salam", false);
        assertEquals("", names(list.getAdapter()));
        // An empty query brings back the full list.
        search.setQuery("", false);
        assertEquals("Allahu Akbar,Nabi Salam,Ya Nabi", names(list.getAdapter()));

        Object provider = androidx.core.view.MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));
        // Reads the share provider's history file name, then looks up the chooser model for that
        // file, whose intent is the one the share button sends.
        String history = (String) TestHost.field(provider, "mShareHistoryFileName");
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        java.lang.reflect.Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        Intent share = (Intent) TestHost.field(get.invoke(null, activity, history), "mIntent");
        // The shared text is the app_link string.
        assertEquals(activity.getString(R.string.app_link), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playStreamsTheTuneAndOnlyOneRowShowsPause() throws Exception {
        MainActivity activity = openWithList();
        ListView list = activity.findViewById(R.id.lv_main);
        AdapterMain adapter = activity.adapter;
        // Private adapter fields, read by reflection through TestHost.field.
        MediaPlayer player = (MediaPlayer) TestHost.field(adapter, "player");
        WifiLock lock = (WifiLock) TestHost.field(adapter, "wifiLock");
        // A fresh row view from getView is enough; the click handler acts on the adapter's item at
        // that position.
        adapter.getView(2, null, list).findViewById(R.id.tv_play).performClick();
        await(player::isPlaying);
        // The wifi lock is held while a tune streams.
        assertTrue(lock.isHeld());
        // The player's data source is the item's URL.
        assertEquals(DataSource.toDataSource(adapter.getItem(2).getUrl()), shadowOf(player).getDataSource());
        TextView play = adapter.getView(2, null, list).findViewById(R.id.tv_play);
        // The playing row's top drawable is the pause icon.
        assertEquals(R.drawable.btn_pause, shadowOf(play.getCompoundDrawables()[1]).getCreatedFromResId());

        // Clicking another row moves the playing flag to that row, so only one row is marked as
        // playing.
        adapter.getView(0, null, list).findViewById(R.id.tv_play).performClick();
        assertTrue(adapter.getItem(0).getIsPlaying());
        assertFalse(adapter.getItem(2).getIsPlaying());
        await(player::isPlaying);
        // Clicking the playing row again pauses it, releases the wifi lock and shows the play
        // icon.
        adapter.getView(0, null, list).findViewById(R.id.tv_play).performClick();
        assertTrue(adapter.getItem(0).getIsPause());
        assertFalse(lock.isHeld());
        TextView paused = adapter.getView(0, null, list).findViewById(R.id.tv_play);
        assertEquals(R.drawable.btn_play, shadowOf(paused.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void tuneThatFailsToPlayShowsPlayAgain() throws Exception {
        AdapterMain adapter = openWithList().adapter;
        // addException makes setting this URL as the data source throw an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(adapter.getItem(1).getUrl()), new IOException());
        // A null parent is accepted here.
        adapter.getView(1, null, null).findViewById(R.id.tv_play).performClick();
        await(() -> "Tune could not be played.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the row is no longer marked as playing and the wifi lock is released.
        assertFalse(adapter.getItem(1).getIsPlaying());
        assertFalse(((WifiLock) TestHost.field(adapter, "wifiLock")).isHeld());
    }

    @Test
    public void saveDownloadsAndRingtoneSetsTheDownloadedTune() throws Exception {
        // Registered to capture the media insert that the ringtone button makes.
        TestProvider media = TestProvider.register(MediaStore.AUTHORITY);
        MainActivity activity = openWithList();
        ListView list = activity.findViewById(R.id.lv_main);
        File saved = new File(download, "Ya Nabi.mp3");
        // Save writes Download/<tune name>.mp3.
        activity.adapter.getView(2, null, list).findViewById(R.id.tv_save).performClick();
        await(() -> "File Downloaded Succesfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new File(folder, "Ya Nabi.mp3").length(), saved.length());

        // Deleted so the ringtone button has to download the file again.
        saved.delete();
        activity.adapter.getView(2, null, list).findViewById(R.id.tv_ringtone).performClick();
        // Nothing is inserted at click time; the insert happens after the download finishes.
        assertNull(media.written);
        await(() -> media.written != null);
        assertEquals(new File(folder, "Ya Nabi.mp3").length(), saved.length());
        assertEquals(saved.getAbsolutePath(), media.written.getAsString(MediaStore.MediaColumns.DATA));
        // The inserted row points at the downloaded file and is flagged as a ringtone, and the
        // default ringtone setting is then written.
        assertTrue(media.written.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertNotNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void nameLeavingDownloadIsRefused() throws Exception {
        TestProvider media = TestProvider.register(MediaStore.AUTHORITY);
        MainActivity activity = openWithList();
        ArrayList<RowItemMain> rows = new ArrayList<>();
        // A tune name containing ".." would resolve to a file outside Download.
        rows.add(new RowItemMain("../escape", "9", activity.adapter.getItem(0).getUrl()));
        AdapterMain adapter = new AdapterMain(activity, rows);
        adapter.getView(0, null, null).findViewById(R.id.tv_ringtone).performClick();
        // Such a name is refused: no file is written next to Download and no media row is
        // inserted.
        await(() -> "File could not be downloaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(media.written);
        assertFalse(new File(download.getParentFile(), "escape.mp3").exists());
    }

    @Test
    public void detailScreenShowsItsLayout() {
        // Only checks that this screen's layout is inflated.
        DeatailTest detail = Robolectric.buildActivity(DeatailTest.class).setup().get();
        assertNotNull(detail.findViewById(R.id.tv_detail));
    }
}
