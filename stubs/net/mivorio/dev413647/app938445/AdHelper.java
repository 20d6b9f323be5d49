package net.mivorio.dev413647.app938445;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows nothing. The ad container is hidden so it takes
 * no room on screen.
 */
public class AdHelper {
    /** Would load an ad into the container; the stand-in hides the container instead. */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Would refresh the ads already shown; the stand-in has none. */
    public static void refresh() {
    }
}
