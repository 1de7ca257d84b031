/*
 * Looks up a colour resource through the application context held in AppContext.app.
 */
package graphics;

import core.AppContext;

public final class ColorResolver {
    public static int getColor(int colorRes) {
        return AppContext.app.getColor(colorRes);
    }
}
