/* Stand-in for the consent SDK, which is not served here: it keeps the consent state in memory. */
package consent;

public class ConsentFormCallback {
    public interface OnLoadListener {
        void onConsentFormLoaded(FormError error);
    }
}
