/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

public class ByteArrayBody extends ContentBody {
    private final byte[] mData;

    public ByteArrayBody(byte[] data, String mimeType, String filename) {
        super(mimeType, filename);
        mData = data;
    }

    @Override
    public byte[] getBytes() {
        return mData;
    }
}
