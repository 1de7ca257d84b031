/*
 * Turns a status number into its name: 0 to 4 index the table, and any other number shows as
 * digits, so 7 gives "7".
 */
package core;

/** The names of the driver's tariff statuses. */
public final class StatusText {
    private static final String[] NAMES = {"без статуса", "обычный", "золотой", "серебряный", "бронзовый"};

    public static String getName(int status) {
        return status >= 0 && status < NAMES.length ? NAMES[status] : String.valueOf(status);
    }
}
