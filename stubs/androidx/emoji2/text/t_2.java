// Stand-in for Google Play Billing's acknowledge parameters: d is the purchase token.
package androidx.emoji2.text;

public final class t_2 {

    public String d;
}
