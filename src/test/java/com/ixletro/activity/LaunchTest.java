/*
 * Starts the splash with the package's launch intent and runs the main looper for five simulated
 * seconds. It then opens the started MainActivity from that intent and prints the song names of
 * its list rows.
 */
package com.ixletro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;


import com.ixletro.TestHost;
import com.rs.IslamicRingtones.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as the launcher does, lets the splash run out and prints the main screen's list.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensSplashThenRingtoneList() {
        // Binds the service so the main screen's bindService connects during setup.
        TestHost.bindableService();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashWelcomeScreen splash = Robolectric.buildActivity(SplashWelcomeScreen.class, launch).setup().get();
        // Five simulated seconds pass at once, so the splash's timed work runs within them.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.listView_songs);
        StringBuilder shown = new StringBuilder("Ringtones:");
        for (int i = 0; i < list.getChildCount(); i++) {
            // A height above zero shows the row was laid out, not just created.
            assertTrue("row " + i + " is on screen", list.getChildAt(i).getHeight() > 0);
            TextView name = list.getChildAt(i).findViewById(R.id.textView_song_name);
            shown.append("\n  ").append(name.getText());
        }
        System.out.println(shown);
        // Expects exactly three rows on screen.
        assertEquals(3, list.getChildCount());
    }
}
