/*
 * Builds a NotificationChannel from an id, a display name and an importance level.
 */
package compat;

import android.app.NotificationChannel;

public class NotificationHelper {
    public static NotificationChannel createChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
