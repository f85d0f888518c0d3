/*
 * Hosts request threads for a small VM and records what they deliver. Every value sits in one
 * static table under an integer handle, and a thread is a handle to a Vector that collects its
 * events. run registers such a Vector, starts a ProtocolRequest or ResourceRequest, waits for it
 * and turns each event into a line through describe. A caller files an event by taking the lock
 * with o(), pushing handles or ints with C_6 or a, then calling J or J_10. Code(params, options)
 * sends a request envelope to the host:port in the system property server, and the record methods
 * keep patch files under the directory in the property records.
 */
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class B {
    /**
     * Memory estimate, filled in by MemoryManager.estimateMemory and printed by main.
     */
    public static long Z_11;
    public static int bp = 1024;
    public static B w_4;
    public static B v_4;
    public static Hashtable a_8 = new Hashtable();
    public static int W;
    public static int X;
    /**
     * Handle of the byte array made by the latest c_5 call; it is static, so every instance shares
     * it, and e_3 reads it back.
     */
    public static int ad;
    public static String f_6;
    public static String g_6;
    // The VM's values by handle: strings, int arrays, byte arrays and threads (a Vector of their events)
    private static Vector values = new Vector();
    /**
     * Held from o() until p(). deliver ends in p(), so it must run on the thread that called o(),
     * because ReentrantLock.unlock throws IllegalMonitorStateException on any other thread.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Values gathered for the next event. It is replaced, not cleared, after a delivery, because
     * the filed event keeps this very Vector.
     */
    private Vector pushed = new Vector();

    static {
        // Fills slot 0, so the first handle given out is 1 and handle 0 describes as null.
        B.values.addElement(null);
    }

    public B(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l, int m, int n, int o) {
    }

    public static void main(String[] args) throws Exception {
        // Both fields point at one MemoryManager, so a lock taken through either is the same lock.
        B.w_4 = B.v_4 = new MemoryManager();
        MemoryManager.estimateMemory();
        System.out.println("memory " + B.Z_11);
        Vector lines = B.run(args[0], args[1]);
        int index = 0;
        while (index < lines.size()) {
            System.out.println(lines.elementAt(index));
            ++index;
        }
    }

    // Runs one request for a new VM thread and tells, a line each, what it brought
    public static Vector run(String command, String argument) throws Exception {
        Vector events = new Vector();
        // The event Vector itself becomes the thread's handle, and deliver appends each event to
        // it.
        Integer thread = new Integer(B.handle(events));
        RequestThread request;
        if (command.equals("page")) {
            request = new ProtocolRequest(argument, thread, null, null, false, "");
        } else if (command.equals("data")) {
            request = new ProtocolRequest(argument, thread, null, null, false);
        } else if (command.equals("resource")) {
            // A lone resource gets no thread, so it yields no events, only the content or error
            // line below.
            request = new ResourceRequest(argument);
        } else if (command.equals("extensions")) {
            request = new ResourceRequest(argument.split(","), thread);
        } else {
            throw new IllegalArgumentException("usage: B page|data|resource|extensions ARG");
        }
        request.start();
        // run returns only after the request thread ends, so the loop below sees all that the
        // finished thread delivered.
        request.join();
        Vector lines = new Vector();
        if (command.equals("resource")) {
            ResourceRequest resource = (ResourceRequest)request;
            // A 17-byte download gives "content 17"; a failure gives only its errorMessage, such
            // as "404 Not Found".
            lines.addElement(resource.content != null ? "content " + resource.content.length : resource.errorMessage);
        }
        int index = 0;
        while (index < events.size()) {
            lines.addElement(B.describe((Vector)events.elementAt(index)));
            ++index;
        }
        return lines;
    }

    // An event as a line: its state, then its values; a resume carries plain ints
    public static String describe(Vector event) {
        // Element 0 is the label that deliver put in front: an Integer state or "resume".
        StringBuffer line = new StringBuffer().append(event.elementAt(0));
        int index = 1;
        while (index < event.size()) {
            int value = ((Integer)event.elementAt(index)).intValue();
            // Example: state 4 with handles of "200 OK" and of a header list gives 4 "200 OK"
            // ["Content-Length", "28"], while resume with 1 gives resume 1.
            line.append(" ").append(event.elementAt(0).equals("resume") ? String.valueOf(value) : B.describe(value));
            ++index;
        }
        return line.toString();
    }

    public static String describe(int handle) {
        // A handle past the end of the table throws ArrayIndexOutOfBoundsException; a cleared slot
        // or slot 0 gives "null".
        Object value = B.values.elementAt(handle);
        if (value instanceof String) {
            return "\"" + value + "\"";
        } else if (value instanceof byte[]) {
            // Byte arrays show only their length, so 28 bytes print as 28.
            return String.valueOf(((byte[])value).length);
        } else if (!(value instanceof int[])) {
            // Anything else, such as null or a thread's Vector, prints through String.valueOf.
            return String.valueOf(value);
        }
        StringBuffer list = new StringBuffer("[");
        int index = 0;
        while (index < ((int[])value).length) {
            // Each int in the array is itself a handle and is described recursively, so two string
            // handles print as ["Content-Length", "127"].
            list.append(index > 0 ? ", " : "").append(B.describe(((int[])value)[index]));
            ++index;
        }
        return list.append("]").toString();
    }

    public static synchronized int handle(Object value) {
        B.values.addElement(value);
        return B.values.size() - 1;
    }

    public final void o() {
        this.lock.lock();
    }

    public final void p() {
        // A fresh Vector leaves an event already filed intact; values pushed without a delivery
        // are dropped here.
        this.pushed = new Vector();
        this.lock.unlock();
    }

    public final void C_6(int handle) {
        this.pushed.addElement(new Integer(handle));
    }

    public final void a(int value) {
        this.pushed.addElement(new Integer(value));
    }

    public final int Z_15(String string) {
        return B.handle(string);
    }

    public final int c(int n) {
        return B.handle(new int[n]);
    }

    public final void c_5(int n) {
        B.ad = B.handle(new byte[n]);
    }

    public final int e_3() {
        return B.ad;
    }

    public static int[] Code_36(int handle) {
        return (int[])B.values.elementAt(handle);
    }

    public static int e_2(int handle) {
        return 0;
    }

    public static byte[] I_21(int handle) {
        return (byte[])B.values.elementAt(handle);
    }

    public static int o_2(int handle) {
        return 0;
    }

    public final void J(int thread, int state) {
        this.deliver(thread, new Integer(state));
    }

    public final void J_10(int thread) {
        this.deliver(thread, "resume");
    }

    /**
     * Puts the label at index 0 and files the whole pushed Vector as one event of the thread. p()
     * then starts a new Vector and releases the lock. The thread handle must name a Vector, or the
     * cast throws ClassCastException.
     */
    private final void deliver(int thread, Object label) {
        this.pushed.insertElementAt(label, 0);
        ((Vector)B.values.elementAt(thread)).addElement(this.pushed);
        this.p();
    }

    // A held thread is a handle of its own, cleared when let go
    public static Integer Code_74(Integer thread) {
        // The new handle points at the same events Vector, so events delivered through it reach
        // the original thread's list.
        return new Integer(B.handle(B.values.elementAt(thread.intValue())));
    }

    public static int Code(Integer held) {
        return held.intValue();
    }

    public static void I(Integer held) {
        // Only the held handle's slot is cleared; the thread's own handle and its events stay.
        B.values.setElementAt(null, held.intValue());
    }

    public static Code Code(Object[] params, int[] options) {
        try {
            // If the property is missing, lastIndexOf throws NullPointerException, and the catch
            // turns that into null, as it does for a failed connect.
            String server = System.getProperty("server");
            // Splits at the last colon, so "localhost:1" gives host localhost and port 1.
            int colon = server.lastIndexOf(':');
            Socket socket = new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            byte[] headers = params[44] != null ? (byte[])params[44] : new byte[0];
            // The envelope goes out in a fixed order, which the proxy stub reads back the same
            // way: two option bytes, the string it takes as the address, the header bytes behind
            // their int length, then params[42] or an empty string.
            out.writeByte(options[29]);
            out.writeByte(options[37]);
            out.writeUTF((String)params[53]);
            out.writeInt(headers.length);
            out.write(headers);
            out.writeUTF(params[42] != null ? (String)params[42] : "");
            // The buffered stream holds everything until flush; without it the server would wait
            // for the request while the caller waits for the reply.
            out.flush();
            return new Code(socket.getInputStream());
        }
        catch (Exception e) {
            return null;
        }
    }

    public static String c_2(int type) {
        return String.valueOf(type);
    }

    public static String Code(int type, String name) {
        return name;
    }

    public static File record(String store, String name) {
        // Example: store "10" and name "code.patch" with records unset give data/10/code.patch.
        return new File(new File(System.getProperty("records", "data"), store), name);
    }

    public final void Code(String store, String name, byte[] data, int off, int len) throws IOException {
        File file = B.record(store, name);
        // The store folder is created first, since FileOutputStream fails when the parent is
        // missing; an existing file is overwritten.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data, off, len);
        }
        finally {
            out.close();
        }
    }

    public static void ah() {
        // Deleting a file that is not there just returns false, which is ignored.
        B.record(B.c_2(10), B.Code(10, "code.patch")).delete();
    }

    public static void ai() {
        B.record(B.c_2(10), B.Code(10, "resource.patch")).delete();
    }

    public static InputStream Code_63(String name) {
        // Looked up through B's class loader; a name that is not found gives null.
        return B.class.getResourceAsStream(name);
    }

    public static String Code_64(InputStream in) throws IOException {
        try {
            // BigInteger(1, ...) reads the 16-byte digest as positive, and %032x restores the
            // leading zeros it drops, so the result is always 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(in.readAllBytes())));
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        finally {
            // The stream is closed in every case, so callers cannot read it again.
            in.close();
        }
    }

    public static byte[] I_29() throws IOException {
        File file = B.record(B.c_2(10), B.Code(10, "resource.patch"));
        // A missing patch gives an empty array rather than an exception.
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    public static String g_6() {
        return "version=5.0.15695";
    }
}
