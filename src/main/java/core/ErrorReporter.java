/*
 * Writes messages to the Android log, tagged with the simple class name of the given context;
 * error also shows the message in a long toast.
 */
package core;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class ErrorReporter {
    /** Logs the error and shows it to the driver. */
    public static void error(Context context, String message) {
        Log.e(context.getClass().getSimpleName(), message);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void log(Context context, String message) {
        Log.i(context.getClass().getSimpleName(), message);
    }
}
