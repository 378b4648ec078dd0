/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.IOException;

public interface HttpClient {
    HttpParams getParams();

    HttpResponse execute(HttpPost request) throws IOException;
}
