/*
 * Picks one of three Russian plural forms by the last one and two digits.
 */
package ui;

public final class PluralFormat {
    /** The Russian form for n: 1, 21 take one; 2–4, 22–24 take few; 0, 5–20, 25 take many. */
    public static String plural(int n, String one, String few, String many) {
        int n10 = Math.abs(n) % 10, n100 = Math.abs(n) % 100;
        // n100 keeps 11–14 out of the one and few forms, so 111 takes many. Negative numbers use
        // their absolute value.
        if (n10 == 1 && n100 != 11) return one;
        if (n10 >= 2 && n10 <= 4 && (n100 < 12 || n100 > 14)) return few;
        return many;
    }
}
