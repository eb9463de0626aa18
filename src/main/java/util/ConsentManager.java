/*
 * Gives the app one shared ConsentInformation instance and its consent-required flag, and loads
 * the consent form for an activity, logging the error code and message if loading reports an
 * error.
 */
package util;

import android.app.Activity;

import consent.ConsentFormLoader;
import consent.ConsentInformation;

/**
 * The app's one view of the user's ad consent.
 */
public class ConsentManager {
    public static final ConsentInformation consentInformation = ConsentInformation.getInstance();

    public static boolean isConsentRequired() {
        return consentInformation.isConsentRequired();
    }

    public static void showConsentForm(Activity activity) {
        ConsentFormLoader.load(activity, error -> {
            if (error != null) {
                Logger.info("ConsentManager", error.getErrorCode() + ": " + error.getMessage());
            }
        });
    }
}
