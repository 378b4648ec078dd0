/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib;

public final class HttpVersion {
    public static final HttpVersion HTTP_1_1 = new HttpVersion();

    private HttpVersion() {
    }

    @Override
    public String toString() {
        return "HTTP/1.1";
    }
}
