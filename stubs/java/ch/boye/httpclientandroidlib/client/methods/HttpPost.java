/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpPost {
    private final String mUrl;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private HttpEntity mEntity;

    public HttpPost(String url) {
        mUrl = url;
    }

    public String getURI() {
        return mUrl;
    }

    public void setHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public void setEntity(HttpEntity entity) {
        mEntity = entity;
    }

    public HttpEntity getEntity() {
        return mEntity;
    }
}
