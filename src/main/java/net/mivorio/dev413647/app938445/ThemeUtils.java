/*
 * Resolves theme attributes into resource ids and colours, and wraps a context with a theme
 * overlay. The colour helpers build on resolveColor, and getSecondaryTextColor combines the
 * theme's primary and secondary text alphas. All of them read the theme of the context passed in,
 * so wrap a context first to read an overlay's values.
 */
package net.mivorio.dev413647.app938445;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from themes. The context passed in supplies the theme.
 */
public class ThemeUtils {
    /**
     * The resource id a theme attribute refers to, such as the style in R.attr.toolbar_theme; 0
     * when the theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        // Asks for a single attribute, so its value sits at index 0. The finally block recycles
        // the array even when the lookup throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * A context whose theme is the context's own theme with themeResId laid over it, such as a
     * toolbar theme overlay.
     */
    public static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of a theme attribute, such as R.attr.colorPrimary; 0 (transparent) when the theme
     * does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, Color.TRANSPARENT);
        } finally {
            values.recycle();
        }
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * A muted variant of color: its red, green and blue with the opacity of the theme's secondary
     * text colour relative to its primary text colour. Dark themes give secondary text 70% and
     * primary text 100% opacity, so an opaque white comes back 70% opaque. Without a secondary
     * text colour in the theme, color is returned as it is.
     */
    public static int getSecondaryTextColor(Context themedContext, int color) {
        int secondary = resolveColor(themedContext, android.R.attr.textColorSecondary);
        int primaryAlpha = Color.alpha(getPrimaryTextColor(themedContext));
        if (Color.alpha(secondary) == 0 || primaryAlpha == 0) {
            return color;
        }
        // Integer arithmetic: with a primary alpha of 222, a secondary alpha of 138 and an opaque
        // colour, 255 * 138 / 222 gives 158. Math.min caps the result at 255 when the secondary
        // text is more opaque than the primary text.
        int alpha = Math.min(255, Color.alpha(color) * Color.alpha(secondary) / primaryAlpha);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
