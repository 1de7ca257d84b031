/*
 * Holds four integer constants for use by code in the androidx.transition package.
 */
package androidx.transition;

public final class h_2 {
    public static final int a = 2131296852;
    public static final int b = 2131297039;
    public static final int c = 2131297040;
    public static final int d = 2131297043;
}
