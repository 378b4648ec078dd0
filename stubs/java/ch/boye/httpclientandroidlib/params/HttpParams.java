/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.params;

import java.util.HashMap;
import java.util.Map;

public class HttpParams {
    private final Map<String, Object> mParameters = new HashMap<String, Object>();

    public HttpParams setParameter(String name, Object value) {
        mParameters.put(name, value);
        return this;
    }
}
