// Stand-in for Google Play Billing's internal immutable list: EMPTY is the empty one.
package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

public final class RegularImmutableList {

    @SuppressWarnings("rawtypes")
    public static final List EMPTY = Collections.emptyList();
}
