/*
 * Loads a drawable resource and tints it. mutate() gives this drawable its own state, so the tint
 * does not spread to other uses of the same resource.
 */
package graphics;

import android.graphics.drawable.Drawable;

import core.AppContext;

public final class DrawableLoader {
    /** A copy of the drawable in the given colour. */
    public static Drawable tinted(int drawableRes, int color) {
        Drawable drawable = AppContext.app.getDrawable(drawableRes).mutate();
        drawable.setTint(color);
        return drawable;
    }
}
