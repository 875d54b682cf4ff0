package de.evnelia;

import android.content.res.Resources;

public final class ResourceUtils {
    public static String getString(int id) {
        // Non-positive ids return null without touching resources.
        if (id <= 0) {
            return null;
        }
        final Resources resources = getResources();
        return resources.getString(id);
    }

    /**
     * Same id guard as getString; args fill the format placeholders.
     */
    public static String formatString(int id, final Object... args) {
        if (id <= 0) {
            return null;
        }
        final Resources resources = getResources();
        return resources.getString(id, args);
    }

    // debug: resources of the app context
    // otherwise: resources of the manager, while one is set
    public static Resources getResources() {
        return AppBase.isDebug() || AppBase.getManager() == null
            ? AppContext.getContext().getResources()
            : AppBase.getManager().getResources();
    }
}
