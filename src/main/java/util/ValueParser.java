/*
 * Parses a trimmed long. Null, blank, decimal or overflowing text all give 0, while " 42 " gives
 * 42.
 */
package util;

public final class ValueParser {
    /** A whole number from the text; 0 when it holds none. */
    public static long parse(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
