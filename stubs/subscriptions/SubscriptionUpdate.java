// Stand-in for Google Play Billing's subscription-update parameters of a purchase flow.
package subscriptions;

public final class SubscriptionUpdate {
}
