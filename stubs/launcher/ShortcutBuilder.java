// Stand-in for AndroidX's shortcut info: a launcher shortcut's fields.
package launcher;

import android.content.Context;
import android.content.Intent;

import androidx.core.graphics.drawable.IconCompat;

public final class ShortcutBuilder {

    public Context context;
    public String id;
    public String shortLabel;
    public String longLabel;
    public IconCompat icon;
    public Intent[] intents;
}
