/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib;

/** The status and body of an answered request. */
public class HttpResponse {
    private final StatusLine mStatusLine;
    private final byte[] mBody;

    public HttpResponse(int statusCode, byte[] body) {
        mStatusLine = new StatusLine(statusCode);
        mBody = body;
    }

    public StatusLine getStatusLine() {
        return mStatusLine;
    }

    /** The response body, as bytes. */
    public byte[] getEntity() {
        return mBody;
    }

    public static class StatusLine {
        private final int mStatusCode;

        StatusLine(int statusCode) {
            mStatusCode = statusCode;
        }

        public int getStatusCode() {
            return mStatusCode;
        }
    }
}
