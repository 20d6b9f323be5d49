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
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    public static int getAttrResourceId(Context context, int attr) { return getResourceId(context, attr); }

    public static int getThemeResId(Context context, int attr) { return getResourceId(context, attr); }

    public static int resolveResourceId(Context context, int attr) { return getResourceId(context, attr); }

    public static int getAttributeResourceId(Context context, int attr) { return getResourceId(context, attr); }

    public static int getThemeAttrValue(Context context, int attr) { return getResourceId(context, attr); }

    /**
     * A context whose theme is the context's own theme with themeResId laid over it, such as a
     * toolbar theme overlay.
     */
    public static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static Context getThemedContext(Context context, int themeResId) { return wrap(context, themeResId); }

    public static Context wrapContext(Context context, int themeResId) { return wrap(context, themeResId); }

    public static Context createThemedContext(Context context, int themeResId) { return wrap(context, themeResId); }

    public static Context getStyle(Context context, int themeResId) { return wrap(context, themeResId); }

    public static Context resolveTheme(Context context, int themeResId) { return wrap(context, themeResId); }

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

    public static int getAttrColor(Context context, int attr) { return resolveColor(context, attr); }

    public static int getAttributeColor(Context context, int attr) { return resolveColor(context, attr); }

    public static int getColor(Context context, int attr) { return resolveColor(context, attr); }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    public static int getPrimaryColor(Context themedContext) { return getTextColor(themedContext); }

    public static int getControlColor(Context themedContext) { return getTextColor(themedContext); }

    public static int getPrimaryTextColor(Context themedContext) { return getTextColor(themedContext); }

    /**
     * A muted variant of color: its red, green and blue with the opacity of the theme's secondary
     * text colour relative to its primary text colour. Dark themes give secondary text 70% and
     * primary text 100% opacity, so an opaque white comes back 70% opaque. Without a secondary
     * text colour in the theme, color is returned as it is.
     */
    public static int getSecondaryTextColor(Context themedContext, int color) {
        int secondary = resolveColor(themedContext, android.R.attr.textColorSecondary);
        int primaryAlpha = Color.alpha(getTextColor(themedContext));
        if (Color.alpha(secondary) == 0 || primaryAlpha == 0) {
            return color;
        }
        int alpha = Math.min(255, Color.alpha(color) * Color.alpha(secondary) / primaryAlpha);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getSecondaryColor(Context themedContext, int color) { return getSecondaryTextColor(themedContext, color); }

    public static int getIndicatorColor(Context themedContext, int color) { return getSecondaryTextColor(themedContext, color); }
}
