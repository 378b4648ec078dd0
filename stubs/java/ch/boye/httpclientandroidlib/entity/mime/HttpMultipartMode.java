/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.entity.mime;

public enum HttpMultipartMode {
    STRICT, BROWSER_COMPATIBLE
}
