/* Stand-in for the consent SDK, which is not served here: it keeps the consent state in memory. */
package consent;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
