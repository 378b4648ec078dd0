/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.util;

import java.nio.charset.Charset;

public final class EntityUtils {
    private EntityUtils() {
    }

    /** The body as UTF-8 text. */
    public static String toString(byte[] entity) {
        return new String(entity, Charset.forName("UTF-8"));
    }
}
