/*
 * Sends the user to the device's home screen; the new task flag lets any Context, not only an
 * activity, start it.
 */
package com.braladex.taxi.activity;

import android.content.Context;
import android.content.Intent;

public final class Navigator {
    /** The device's home screen. */
    public static void openHome(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(home);
    }
}
