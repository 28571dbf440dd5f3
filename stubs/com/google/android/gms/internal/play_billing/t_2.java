// Stand-in for Google Play Billing's internal list helper: j copies a list, unmodifiable.
package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class t_2 {

    public static <E> List<E> j(List<E> list) {
        return list == null ? null : Collections.unmodifiableList(new ArrayList<>(list));
    }
}
