/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.OutputStream;

public interface HttpEntity {
    String getContentType();

    void writeTo(OutputStream out) throws IOException;
}
