/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.entity.mime.content;

/** One part of a multipart body: its bytes, mime type and optional file name. */
public abstract class ContentBody {
    private final String mMimeType;
    private final String mFilename;

    protected ContentBody(String mimeType, String filename) {
        mMimeType = mimeType;
        mFilename = filename;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getFilename() {
        return mFilename;
    }

    public abstract byte[] getBytes();
}
