package com.ixletro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ixletro.service.MyForeGroundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The device's parts that the tests stand in for: the service binding and the media files' info.
 */
public class TestHost {
    public static final int TRACK_MILLIS = 2000;

    /** Creates the service and has every bindService to it connect to that instance. */
    public static MyForeGroundService bindableService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Application app = RuntimeEnvironment.getApplication();
        MyForeGroundService service = Robolectric.buildService(MyForeGroundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, MyForeGroundService.class),
                new ComponentName(app, MyForeGroundService.class), service.onBind(null));
        return service;
    }

    /** The service's own player, to read what the host plays. */
    public static MediaPlayer player(MyForeGroundService service) {
        return (MediaPlayer) field(service, "mediaPlayer");
    }

    /** A finger's tap at the middle of a view as laid out, sent through its window. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        idle(0);
    }

    /** Runs the main looper's tasks that fall due within the next millis. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
