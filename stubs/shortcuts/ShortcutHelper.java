// Stand-in for AndroidX's shortcut manager helper, over the platform's ShortcutManager.
package shortcuts;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

import launcher.ShortcutBuilder;

public final class ShortcutHelper {

    // the pinned shortcuts
    public static List<ShortcutBuilder> getShortcuts(Context context) {
        List<ShortcutBuilder> shortcuts = new ArrayList<>();
        for (ShortcutInfo info : context.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            // Only the id and context are filled in, while the real helper also copies labels,
            // icon and intents.
            ShortcutBuilder shortcut = new ShortcutBuilder();
            shortcut.context = context;
            shortcut.id = info.getId();
            shortcuts.add(shortcut);
        }
        return shortcuts;
    }

    public static boolean isSupported(Context context) {
        return context.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
    }

    public static boolean requestPinShortcut(Context context, ShortcutBuilder shortcut) {
        ShortcutInfo info = new ShortcutInfo.Builder(shortcut.context, shortcut.id)
            .setShortLabel(shortcut.shortLabel)
            .setLongLabel(shortcut.longLabel)
            .setIcon(shortcut.icon.toIcon())
            .setIntents(shortcut.intents)
            .build();
        return context.getSystemService(ShortcutManager.class).requestPinShortcut(info, null);
    }
}
