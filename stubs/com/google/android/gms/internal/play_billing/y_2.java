// Stand-in for Google Play Billing's internal immutable list: g is the empty one.
package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

public final class y_2 {

    @SuppressWarnings("rawtypes")
    public static final List g = Collections.emptyList();
}
