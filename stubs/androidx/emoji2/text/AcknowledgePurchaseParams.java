// Stand-in for Google Play Billing's acknowledge parameters.
package androidx.emoji2.text;

public final class AcknowledgePurchaseParams {

    public String purchaseToken;
}
