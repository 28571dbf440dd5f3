// Stand-in for AndroidX's intent helper: getStream gives the stream Uri that a share (ACTION_SEND) carries.
package androidx.activity;

import android.content.Intent;
import android.net.Uri;

public final class IntentHelper {

    public static Uri getStream(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
