/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringBody extends ContentBody {
    private final byte[] mBytes;

    public StringBody(String text, String mimeType, Charset charset) throws UnsupportedEncodingException {
        super(mimeType + "; charset=" + charset.name(), null);
        mBytes = text.getBytes(charset);
    }

    public StringBody(String text) throws UnsupportedEncodingException {
        this(text, "text/plain", Charset.forName("US-ASCII"));
    }

    @Override
    public byte[] getBytes() {
        return mBytes;
    }
}
