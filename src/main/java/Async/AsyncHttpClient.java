/*
 * Downloads a URL's body on a new thread, decodes it as UTF-8 and posts the text to the handler on
 * the main looper. Any failure is only logged under the caller's tag, and the handler is then
 * never called.
 */
package Async;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a URL off the main thread and hands the body to the handler on the main thread.
 */
public class AsyncHttpClient {

    public interface AsyncHttpResponseHandler {
        void onSuccess(String response);
    }

    public void get(Context context, final String tag, final String url,
                    final AsyncHttpResponseHandler handler) {
        // Bound to the main looper whatever thread calls get, so onSuccess always runs there.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                final String response = body.toString("UTF-8");
                mainHandler.post(() -> handler.onSuccess(response));
            } catch (Exception e) {
                Log.e(tag, "Request to " + url + " failed", e);
            }
        }).start();
    }
}
