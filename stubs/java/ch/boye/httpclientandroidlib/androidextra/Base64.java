/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.androidextra;

/** Hands on to android.util.Base64. */
public final class Base64 {
    public static final int DEFAULT = android.util.Base64.DEFAULT;

    private Base64() {
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
