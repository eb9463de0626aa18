/*
 * Robolectric tests that drive the set-as screen for a bundled tune. setUp mounts external
 * storage, creates the Ringtones folder and registers a media provider whose single row points at
 * the copy's path. Most tests open the screen through MainActivity's list button, so the screen
 * receives the intent the list builds. Each test clicks one button and checks the result through
 * system settings, the copied file's length, the latest toast, a started activity for result or a
 * permission request. The write-settings test changes the app-op mode between clicks, which drives
 * the consent dialog, the trip to system settings and the retry on return.
 */
package com.ixletro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.ixletro.TestHost;
import com.ixletro.TestProvider;
import com.rs.IslamicRingtones.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneOptionActivityTest {
    /**
     * Asset name used in two places: as the "file" extra for screens built directly, and as the
     * title and display name of the media row, which is also the copy's file name.
     */
    private static final String FILE = "01-Adhan.mp3";
    /**
     * Where the screen is expected to write the asset; tests check its length, or that it does not
     * exist when storage is read-only.
     */
    private File copy;
    /**
     * Kept so a test can set media.empty before opening the screen, which makes the media query
     * find no row.
     */
    private TestProvider media;

    @Before
    public void setUp() {
        // Called before any activity is built; the returned service is not kept here.
        TestHost.bindableService();
        // Mounted, writable storage is needed for the set-as paths; the storage test overrides
        // this with read-only to reach the refusal branch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's standard folder and its media index, which lists the copied file.
        File ringtones = new File(Environment.getExternalStorageDirectory(), "Ringtones");
        ringtones.mkdirs();
        copy = new File(ringtones, FILE);
        media = TestProvider.register(MediaStore.AUTHORITY);
        media.row.put(MediaStore.Audio.Media._ID, 5L);
        media.row.put(MediaStore.Audio.Media.TITLE, FILE);
        media.row.put(MediaStore.Audio.Media.DISPLAY_NAME, FILE);
        // DATA equals the copy's absolute path, so a lookup of the copied file by path finds this
        // row.
        media.row.put(MediaStore.Audio.Media.DATA, copy.getAbsolutePath());
    }

    /** Opens the set-as screen the way the list's set-as button does. */
    private RingtoneOptionActivity openFromList() {
        // setup() runs the activity through create, start and resume, so the list has its rows
        // before the tap.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView_songs);
        // The first row is the Adhan tune, which the title assertion in the first test confirms.
        TestHost.tap(list.getChildAt(0).findViewById(R.id.imageView_set_as));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent must target the set-as screen; it is then reused unchanged, so the screen
        // sees exactly the extras the list put in.
        assertEquals(RingtoneOptionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RingtoneOptionActivity.class, intent).setup().get();
    }

    /**
     * Returns null for a setting that was never written, which is how tests show that a button
     * left the other defaults alone.
     */
    private String defaultSound(String setting) {
        return Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), setting);
    }

    private void denyWriteSettings(Activity activity) {
        // MODE_ERRORED for this uid and package makes the screen's write-settings check fail, as
        // if the user had not granted it.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsRingtoneCopiesAssetAndSetsDefault() {
        RingtoneOptionActivity activity = openFromList();
        // The title is derived from "01-Adhan.mp3" with the leading number and the extension
        // removed.
        assertEquals("Adhan", ((TextView) activity.findViewById(R.id.tv_setas_name)).getText().toString());
        activity.findViewById(R.id.tv_set_ringtone).performClick();
        // 8255 is the expected byte length of the copied asset, so equality shows that the whole
        // file was written.
        assertEquals(8255, copy.length());
        assertEquals("content://media/internal/audio/media/5", defaultSound(Settings.System.RINGTONE));
        assertEquals("Set as Ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlistedCopyKeepsTheOldDefault() {
        // With no rows returned, the copied file is not found in the media index.
        media.empty = true;
        RingtoneOptionActivity activity = openFromList();
        // Written after the screen opens, so the assertion below shows that a failed lookup leaves
        // an existing default untouched.
        Settings.System.putString(activity.getContentResolver(), Settings.System.RINGTONE, "old");
        activity.findViewById(R.id.tv_set_ringtone).performClick();
        assertEquals("old", defaultSound(Settings.System.RINGTONE));
        assertEquals("Can't set Ringtone, Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationAndAlarmButtonsSetTheirOwnDefault() {
        RingtoneOptionActivity activity = openFromList();
        // Each button writes only its own setting; a null RINGTONE below shows that neither the
        // notification nor the alarm button touched it.
        activity.findViewById(R.id.iv_set_notification).performClick();
        assertEquals("content://media/internal/audio/media/5", defaultSound(Settings.System.NOTIFICATION_SOUND));
        assertEquals(null, defaultSound(Settings.System.ALARM_ALERT));
        activity.findViewById(R.id.iv_set_alarm).performClick();
        assertEquals("content://media/internal/audio/media/5", defaultSound(Settings.System.ALARM_ALERT));
        assertEquals(null, defaultSound(Settings.System.RINGTONE));
    }

    @Test
    public void withoutWriteSettingsDialogAllowsThenRetries() {
        RingtoneOptionActivity activity = openFromList();
        denyWriteSettings(activity);
        // The icon button goes through the same permission check as the text button.
        activity.findViewById(R.id.iv_set_ringtone).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing is written while the dialog waits for an answer.
        assertEquals(null, defaultSound(Settings.System.RINGTONE));
        dialog.findViewById(R.id.txt_deny).performClick();
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.iv_set_ringtone).performClick();
        // Allow starts system settings for result, with request code 102 and a package: data URI
        // built from the app's package name.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_allow).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.rs.IslamicRingtones", settings.intent.getDataString());

        // A result that comes back while the permission is still denied writes nothing.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, defaultSound(Settings.System.RINGTONE));
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The same cancelled result now sets the ringtone, so the screen rechecks the permission
        // on return rather than trusting the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("content://media/internal/audio/media/5", defaultSound(Settings.System.RINGTONE));
    }

    @Test
    public void contactRingtoneIsTheCopiedFile() {
        // A contacts provider with one contact whose id is 7 and whose lookup key is key7.
        TestProvider contacts = TestProvider.register(ContactsContract.AUTHORITY);
        contacts.row.put(ContactsContract.Contacts._ID, 7L);
        contacts.row.put(ContactsContract.Contacts.LOOKUP_KEY, "key7");
        RingtoneOptionActivity activity = openFromList();
        activity.findViewById(R.id.tv_set_contact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The contact picker is started for result with request code 100.
        assertEquals(100, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
        // The picked URI carries only the id 7; the write target is the lookup URI built from id 7
        // and key7, both of which come from the registered provider.
        assertEquals(ContactsContract.Contacts.getLookupUri(7, "key7"), contacts.writtenUri);
        // The contact's custom ringtone is the copy's file path, not a media content URI.
        assertEquals(copy.getAbsolutePath(), contacts.written.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertEquals(8255, copy.length());
        assertEquals("Set as contact ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedContactSetRequestsContactsPermission() {
        // Built directly with the "file" extra, bypassing the list.
        RingtoneOptionActivity activity = Robolectric.buildActivity(RingtoneOptionActivity.class,
                new Intent().putExtra("file", FILE)).setup().get();
        activity.findViewById(R.id.iv_set_contact).performClick();
        // An authority with no registered provider makes the contact update fail.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://no.such.provider/7")));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // After that failure the screen asks for WRITE_CONTACTS with request code 101.
        assertEquals(101, request.requestCode);
        assertEquals(android.Manifest.permission.WRITE_CONTACTS, request.requestedPermissions[0]);
    }

    @Test
    public void storageChecksStopSetAsAndBackCloses() {
        // Read-only external storage must block every set-as button before anything is copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        RingtoneOptionActivity activity = Robolectric.buildActivity(RingtoneOptionActivity.class,
                new Intent().putExtra("file", FILE)).setup().get();
        activity.findViewById(R.id.tv_set_alarm).performClick();
        assertEquals("Can't save set. Storage not available.", ShadowToast.getTextOfLatestToast());
        assertFalse(copy.exists());
        activity.findViewById(R.id.iv_back).performClick();
        // The back icon finishes the screen.
        assertTrue(activity.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView_songs);
        TestHost.tap(list.getChildAt(0).findViewById(R.id.imageView_set_as));
        // The list's set-as button performs the same storage check before it starts the screen.
        assertEquals("Please check your sdcard", ShadowToast.getTextOfLatestToast());
        // Only the contacts permission request of MainActivity's start, no set-as screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        // Null means no further activity was started, so the set-as screen never opened.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
