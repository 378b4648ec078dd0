/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DefaultHttpClient implements HttpClient {
    /**
     * Parameters set through getParams are stored but never applied to the connection in this
     * stub, unlike the library's client, which takes connection settings such as timeouts from
     * them.
     */
    private final HttpParams mParams = new HttpParams();

    @Override
    public HttpParams getParams() {
        return mParams;
    }

    /** Sends the request with its headers and entity, and reads the whole answer. */
    @Override
    public HttpResponse execute(HttpPost request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getURI()).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.getEntity() != null) {
                connection.setRequestProperty("Content-Type", request.getEntity().getContentType());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                request.getEntity().writeTo(body);
                connection.setFixedLengthStreamingMode(body.size());
                OutputStream out = connection.getOutputStream();
                try {
                    body.writeTo(out);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        answer.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            }
            return new HttpResponse(status, answer.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
