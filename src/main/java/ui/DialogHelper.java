/*
 * Small helpers to show a yes/no dialog, pass an error text to AppContext.showMessage, or send an
 * exception's text to ErrorReporter. showConfirmDialog is showQuestion with fixed Russian yes and
 * no captions.
 */
package ui;

import android.app.AlertDialog;
import android.content.Context;

import core.AppContext;
import core.ErrorReporter;

public final class DialogHelper {
    public static void showConfirmDialog(Context context, String title, String message, Runnable onYes, Runnable onNo) {
        showQuestion(context, title, message, "Да", "Нет", onYes, onNo);
    }

    /** A null action only closes the dialog. */
    public static void showQuestion(Context context, String title, String message, String yesText, String noText,
                                    Runnable onYes, Runnable onNo) {
        // Both buttons close the dialog by themselves. The runnables only add work after the
        // click, which is why null is allowed for either one.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(yesText, (dialog, which) -> { if (onYes != null) onYes.run(); })
                .setNegativeButton(noText, (dialog, which) -> { if (onNo != null) onNo.run(); })
                .show();
    }

    public static void showError(String message) {
        AppContext.showMessage(message);
    }

    public static void handleException(Exception ex) {
        // String.valueOf gives the exception's class name and message, or "null" when ex is null.
        ErrorReporter.error(AppContext.app, String.valueOf(ex));
    }
}
