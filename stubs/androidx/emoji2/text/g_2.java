// Stand-in for Google Play Billing's client builder: a holds the pending-purchases setting,
// c the purchases listener; a() tells whether user-choice billing was enabled.
package androidx.emoji2.text;

import android.content.Context;

public final class g_2 {

    public Object a;
    public Object c;

    public g_2(Context context) {
    }

    // nothing in this app enables user-choice billing
    public boolean a() {
        return false;
    }
}
