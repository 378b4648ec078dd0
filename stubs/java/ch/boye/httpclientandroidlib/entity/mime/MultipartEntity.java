/*
 * Stand-in for the httpclientandroidlib library (not served by any registry): a small replacement
 * with only the members this app calls, doing a real HTTP POST with HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ContentBody;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A multipart/form-data body built from named parts. */
public class MultipartEntity implements HttpEntity {
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final HttpMultipartMode mMode;
    private final String mBoundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final List<String> mNames = new ArrayList<String>();
    private final List<ContentBody> mBodies = new ArrayList<ContentBody>();

    public MultipartEntity(HttpMultipartMode mode) {
        mMode = mode;
    }

    public void addPart(String name, ContentBody body) {
        mNames.add(name);
        mBodies.add(body);
    }

    @Override
    public String getContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        for (int i = 0; i < mNames.size(); i++) {
            ContentBody body = mBodies.get(i);
            StringBuilder head = new StringBuilder("--").append(mBoundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(mNames.get(i)).append('"');
            if (body.getFilename() != null) {
                head.append("; filename=\"").append(body.getFilename()).append('"');
            }
            head.append("\r\n");
            // Browser-compatible mode sends the type only for file parts.
            if (mMode == HttpMultipartMode.STRICT || body.getFilename() != null) {
                head.append("Content-Type: ").append(body.getMimeType()).append("\r\n");
            }
            head.append("\r\n");
            out.write(head.toString().getBytes(ASCII));
            out.write(body.getBytes());
            out.write("\r\n".getBytes(ASCII));
        }
        out.write(("--" + mBoundary + "--\r\n").getBytes(ASCII));
    }
}
