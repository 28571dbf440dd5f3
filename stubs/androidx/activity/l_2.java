// Stand-in for AndroidX's intent helper: c gives the stream Uri that a share (ACTION_SEND) carries.
package androidx.activity;

import android.content.Intent;
import android.net.Uri;

public final class l_2 {

    public static Uri c(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
