package util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.Closeable;
import java.io.IOException;

/**
 * Playback maths for the seek bar and time labels, plus small logging, toast and storage helpers.
 */
public class AudioPlayer {

    /**
     * Percentage 0..100 of current within total; 0 while the total is unknown.
     */
    public int calculateProgress(long current, long total) {
        if (total <= 0) {
            return 0;
        }
        return (int) (current * 100 / total);
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 65000 gives "1:05".
     */
    public String formatTime(long millis) {
        long seconds = millis / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The position in milliseconds that a 0..100 progress stands for within total.
     */
    public int toPosition(int progress, int total) {
        return (int) ((long) progress * total / 100);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes each stream that was opened; a failing close is logged and the others still close.
     */
    public static void closeQuietly(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }

    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
