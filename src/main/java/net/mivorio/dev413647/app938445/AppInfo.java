/*
 * Resolves the app's display name for user-facing text, either from the label's string resource
 * or, when there is none, from the label the package manager loads.
 */
package net.mivorio.dev413647.app938445;

import android.content.Context;

/**
 * The app's name, for texts that name the app.
 */
public class AppInfo {
    /**
     * The string resource of the app's label, 0 when the label is not a resource. Screens resolve
     * it once and pass it to getName.
     */
    public static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from the label resource; without one (0 or -1), the label the package
     * manager reports.
     */
    public static String getName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        // loadLabel gives a CharSequence, so String.valueOf turns it into the String callers need.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
