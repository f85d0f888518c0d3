/*
 * Runs one request on its own thread. The constructor registers the request in B.a_8 under a
 * sequential id. run calls execute, turns any Exception into fail(message), and then calls B.I for
 * the handle and removes the entry from a_8. execute packs the URL, the headers and any post data
 * into parameter arrays and opens the connection while holding connectionLock. It hands the stream
 * to the subclass's readResponse and always closes the connection. cancel only sets a flag, which
 * the reading loops check between steps.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class RequestThread extends Thread {
    public Code connection;
    /**
     * Taken from B.w_4 when each instance is created.
     */
    public B owner = B.w_4;
    public String url;
    public String postData;
    public String extraHeader;
    public boolean sendFlagHeader;
    public ByteArrayOutputStream headers;
    public int flags;
    public Integer requestId;
    /**
     * Shared by all instances, so only one request at a time opens and reads a connection.
     */
    public static Object connectionLock = new Object();
    private static int nextId = 0;
    public boolean cancelled;
    public Integer handle;

    public final void execute() throws IOException {
        Object[] params = new Object[63];
        int[] options = new int[63];
        params[53] = this.url;
        if (this.extraHeader != null) {
            this.addHeader("xhth", this.extraHeader.getBytes());
        }
        if (this.sendFlagHeader) {
            this.addHeader("xhwh", new byte[]{1});
        }
        if (this.headers != null) {
            params[44] = this.headers.toByteArray();
        }
        int method;
        if (this.postData != null) {
            params[42] = this.postData;
            // A request with post data uses method 3; any other request uses method 1.
            method = 3;
        } else {
            method = 1;
        }
        options[29] = method;
        options[37] = this.flags;
        // The lock is held until the whole response has been read, so other requests wait for it.
        synchronized (RequestThread.connectionLock) {
            this.connection = B.Code(params, options);
            if (this.connection == null) {
                throw new IOException("Can not open connection");
            }
            try {
                if (!this.cancelled) {
                    this.readResponse(new DataInputStream(this.connection));
                }
            }
            finally {
                // The connection is closed whether reading finishes, throws or is skipped because
                // of cancellation.
                this.connection.Code(true);
            }
            return;
        }
    }

    // Each header is a four-byte tag, a type marker and the value
    public final void addHeader(String tag, byte[] value) {
        // The tag must be at least four bytes long, or write throws IndexOutOfBoundsException.
        if (this.headers == null) {
            this.headers = new ByteArrayOutputStream();
        }
        this.headers.write(tag.getBytes(), 0, 4);
        // Marker 2 is used for one byte below 255 and marker 3 for exactly four bytes, both with
        // no length field. Marker 0 is followed by a one-byte length up to 254, so an empty value
        // gives 0, 0. Marker 1 is followed by a four-byte big-endian length: 300 bytes gives 1, 0,
        // 0, 1, 44.
        if (value.length == 1 && (value[0] & 255) <= 254) {
            this.headers.write(2);
        } else if (value.length == 4) {
            this.headers.write(3);
        } else if (value.length <= 254) {
            this.headers.write(0);
            this.headers.write(value.length);
        } else {
            this.headers.write(1);
            int index = 0;
            while (index < 4) {
                // The shift is (3 - index) * 8, which gives 24, 16, 8 and 0 for the high-to-low
                // bytes.
                this.headers.write(value.length >> (3 - index << 3) & 255);
                ++index;
            }
        }
        this.headers.write(value, 0, value.length);
    }

    /**
     * Does nothing when there is no handle. Otherwise it reports B.Code(handle) and the state to
     * owner.J.
     */
    public final void setState(int state) {
        if (this.handle != null) {
            this.owner.J(B.Code(this.handle), state);
        }
    }

    public final void cancel() {
        this.cancelled = true;
    }

    public abstract void readResponse(DataInputStream in) throws IOException;

    /**
     * Passes the status string, then either an array of the field strings, in order, or 0 when
     * there are no fields.
     */
    public void onResponse(String status, Vector fields) {
        if (this.handle == null) {
            return;
        }
        this.owner.o();
        if (this.cancelled) {
            this.owner.p();
            return;
        }
        this.owner.C_6(this.owner.Z_15(status));
        if (fields != null && !fields.isEmpty()) {
            B.W = this.owner.c(fields.size());
            Enumeration e = fields.elements();
            int index = 0;
            while (e.hasMoreElements()) {
                B.X = this.owner.Z_15((String)e.nextElement());
                B.Code_36(B.W)[B.e_2(B.W) + index++] = B.X;
            }
            this.owner.C_6(B.W);
            B.W = 0;
            B.X = 0;
            return;
        }
        this.owner.C_6(0);
    }

    /**
     * The base version ignores errors; subclasses decide how to report them.
     */
    public void fail(String message) {
    }

    public void run() {
        try {
            this.execute();
        }
        catch (Exception e) {
            String message = e.getMessage();
            // Some exceptions have no message, so toString supplies at least the class name.
            if (message == null) {
                message = e.toString();
            }
            this.fail(message);
        }
        if (this.handle != null) {
            B.I(this.handle);
        }
        B.a_8.remove(this.requestId);
    }

    public RequestThread(String url, Integer handle) {
        this.url = url;
        // The handle passed in is replaced by what B.Code_74 returns, and null stays null.
        this.handle = handle != null ? B.Code_74(handle) : null;
        this.requestId = new Integer(RequestThread.nextId++);
        // The request is registered as soon as it is built, before it is started; run removes it
        // when it finishes.
        B.a_8.put(this.requestId, this);
    }

    public RequestThread(String url, Integer handle, String header, String postData, boolean sendFlagHeader, int flags) {
        this(url, handle);
        this.extraHeader = header;
        this.postData = postData;
        this.sendFlagHeader = sendFlagHeader;
        this.flags = flags;
    }

    /**
     * Wire order: a short status code, a UTF string that is skipped, a UTF message, a short pair
     * count, and then twice that many UTF strings alternating name and value. The status 200 with
     * the message "OK" becomes "200 OK".
     */
    public final void readHeaders(DataInputStream in) throws IOException {
        String status = String.valueOf(in.readShort());
        in.readUTF();
        String message = in.readUTF();
        int count = in.readShort() << 1;
        Vector fields = new Vector(count);
        int index = 0;
        while (index < count) {
            fields.addElement(in.readUTF());
            ++index;
        }
        this.onResponse(new StringBuffer().append(status).append(" ").append(message).toString(), fields);
    }

}
