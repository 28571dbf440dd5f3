// Stand-in for AndroidX's permission helpers, through the platform's activity and context.
package permissions;

import android.app.Activity;
import android.content.Context;

public final class PermissionHelper {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
