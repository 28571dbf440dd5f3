// Stand-in for Google Play Billing's pending-purchases setting of a client.
package pending;

public final class PendingPurchasesConfig {

    public final int flags;

    public PendingPurchasesConfig(int flags) {
        this.flags = flags;
    }
}
