// Stand-in for Google Play Billing's internal list helper: copyOf copies a list, unmodifiable.
package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ImmutableList {

    public static <E> List<E> copyOf(List<E> list) {
        return list == null ? null : Collections.unmodifiableList(new ArrayList<>(list));
    }
}
