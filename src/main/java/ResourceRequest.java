/*
 * Downloads one resource, or posts an extension list and stores patch records, depending on
 * patchMode. The name constructor sets patchMode to -1. Its onResponse requires a 200 status and a
 * Content-Length header, and readBody then collects that many bytes into content. Its errors are
 * stored in errorMessage, with contentLength set to -1, instead of being reported. The extensions
 * constructor leaves patchMode at 0. Its readBody saves two length-prefixed blobs as records of
 * type 10 and then reports a(1) to owner; fail reports a(-1). Both constructors use the raw mode
 * of ProtocolRequest, so readBody runs after the headers and the skipped byte.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class ResourceRequest extends ProtocolRequest {
    public int contentLength;
    public String errorMessage;
    public byte[] content;
    public int patchMode;
    public int received;

    @Override
    public final void readBody(DataInputStream in) throws IOException {
        if (this.patchMode != -1) {
            int count;
            // A positive length stores that many bytes as "code.patch", and zero calls B.ah(). A
            // negative length does neither.
            if ((count = in.readInt()) > 0) {
                RecordOutputStream out = RecordOutputStream.open(10, "code.patch");
                while (count-- > 0) {
                    out.write(in.readUnsignedByte());
                }
                out.close();
            } else if (count == 0) {
                B.ah();
            }
            // The second blob follows the same rule, with "resource.patch" and B.ai().
            if ((count = in.readInt()) > 0) {
                RecordOutputStream out = RecordOutputStream.open(10, "resource.patch");
                while (count-- > 0) {
                    out.write(in.readUnsignedByte());
                }
                out.close();
            } else if (count == 0) {
                B.ai();
            }
            this.owner.o();
            this.owner.a(1);
            this.owner.J_10(B.Code(this.handle));
            return;
        }
        // Reading stops once received reaches contentLength or the stream ends. A short stream
        // leaves content with fewer bytes than the header promised.
        if (this.contentLength > 0) {
            byte[] chunk = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream(this.contentLength);
            int read;
            while (this.received < this.contentLength && (read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
                this.received += read;
            }
            out.close();
            this.content = out.toByteArray();
            return;
        }
        // A zero length with no earlier error is reported here. An error already stored by fail
        // keeps its own message.
        if (this.errorMessage == null) {
            this.fail("Invalid content length");
        }
    }

    @Override
    public final void onResponse(String status, Vector fields) {
        if (this.patchMode != -1) {
            super.onResponse(status, fields);
            return;
        }
        if (status.startsWith("200")) {
            // Fields alternate name then value, and the name is matched without regard to case. A
            // non-numeric value makes parseInt throw NumberFormatException.
            Enumeration e = fields.elements();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                String value = (String)e.nextElement();
                if (!name.toLowerCase().equals("content-length")) continue;
                this.contentLength = Integer.parseInt(value);
                return;
            }
            this.fail("Content-length header not found");
            return;
        }
        this.fail(status);
    }

    /**
     * In patch mode the message is dropped and owner is told a(-1). Otherwise the error is kept in
     * errorMessage for the caller to read.
     */
    @Override
    public final void fail(String message) {
        if (this.patchMode != -1) {
            this.owner.o();
            this.owner.a(-1);
            this.owner.J_10(B.Code(this.handle));
            return;
        }
        this.errorMessage = message;
        this.contentLength = -1;
    }

    public ResourceRequest(String name) throws IOException {
        super("http://resources.example/res/5.0.15695/" + name, null, null, null, true);
        this.patchMode = -1;
    }

    /**
     * Builds the body "code=<f_6>&resource=<g_6>&<g_6()>&extensions=" followed by the extensions
     * joined with commas: {"a", "b"} ends in "extensions=a,b". f_6 and g_6 are computed only the
     * first time and cached in B. The array must contain at least one extension.
     */
    public ResourceRequest(String[] extensions, Integer handle) throws IOException {
        super("http://203.0.113.71/cgi-bin/extension.rb", handle, "content-type:application/x-www-form-urlencoded", null, false);
        StringBuffer buffer = new StringBuffer().append("code=");
        if (B.f_6 == null) {
            B.f_6 = B.Code_64(B.Code_63("/a"));
        }
        buffer.append(B.f_6).append("&resource=");
        if (B.g_6 == null) {
            B.g_6 = B.Code_64(new ByteArrayInputStream(B.I_29()));
        }
        buffer.append(B.g_6).append("&");
        buffer.append(B.g_6()).append("&extensions=");
        this.postData = buffer + extensions[0];
        int index = 1;
        while (index < extensions.length) {
            this.postData = this.postData + "," + extensions[index];
            ++index;
        }
    }
}
