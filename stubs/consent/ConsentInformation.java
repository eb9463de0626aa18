/* Stand-in for the consent SDK, which is not served here: it keeps the consent state in memory. */
package consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final ConsentInformation INSTANCE = new ConsentInformation();

    public interface OnConsentInfoUpdateListener {
        void onConsentInfoUpdated();
    }

    private boolean consentRequired;
    private boolean consentGiven;

    public static ConsentInformation getInstance() {
        return INSTANCE;
    }

    /** For tests: makes consent required (and not yet given), or not required. */
    public void setConsentRequired(boolean required) {
        consentRequired = required;
        consentGiven = false;
    }

    public void requestConsent(Activity activity, AdRequest request, final OnConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onConsentInfoUpdated);
    }

    public boolean isConsentRequired() {
        return consentRequired;
    }

    public boolean canRequestAds() {
        return !consentRequired || consentGiven;
    }

    void recordConsent() {
        if (consentRequired) {
            consentGiven = true;
        }
    }
}
