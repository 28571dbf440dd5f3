// Stand-in for Google Play Billing's result of a request: a response code and a debug message.
package purchasing;

public final class BillingResult {

    public final int responseCode;
    public final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
