// Stand-in for AndroidX's IconCompat: an icon from a package's resource.
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Icon;

public final class IconCompat {

    private final Icon icon;

    private IconCompat(Icon icon) {
        this.icon = icon;
    }

    public static IconCompat createWithResource(Resources resources, String packageName, int resId) {
        // resources is ignored here, unlike AndroidX's IconCompat, which reads the resource name
        // from it.
        return new IconCompat(Icon.createWithResource(packageName, resId));
    }

    public Icon toIcon() {
        return icon;
    }
}
