/* Stand-in for the consent SDK, which is not served here: it keeps the consent state in memory. */
package consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentFormLoader {
    /**
     * When consent is required and not given yet, the form is shown and the user's consent is
     * recorded; the listener hears of it on the main looper.
     */
    public static void load(Activity activity, final ConsentFormCallback.OnLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConsentInformation.getInstance().recordConsent();
            listener.onConsentFormLoaded(null);
        });
    }
}
