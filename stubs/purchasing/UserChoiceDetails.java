// Stand-in for Google Play Billing's user-choice details; nothing here creates one.
package purchasing;

public final class UserChoiceDetails {
}
