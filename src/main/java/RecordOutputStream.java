/*
 * Collects bytes in memory and writes them as one named record only when closed. open builds the
 * stream. The write methods pass their data to a DataOutputStream over a byte buffer. close
 * resolves a store with B.c_2(type), rewrites the name with B.Code(type, name), and hands over the
 * whole byte array through B.v_4.Code.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordOutputStream extends OutputStream {
    private String name;
    private int type;
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;

    /**
     * The private constructor means instances come only from open, which sets every field.
     */
    private RecordOutputStream() {
    }

    public static RecordOutputStream open(int type, String name) throws IOException {
        RecordOutputStream stream = new RecordOutputStream();
        stream.buffer = new ByteArrayOutputStream();
        stream.out = new DataOutputStream(stream.buffer);
        stream.name = name;
        stream.type = type;
        return stream;
    }

    /**
     * As with DataOutputStream.write, only the low eight bits of value are written.
     */
    @Override
    public final void write(int value) throws IOException {
        this.out.write(value);
    }

    public final void writeByte(int v) throws IOException {
        this.out.writeByte(v);
    }

    public final void writeShort(int v) throws IOException {
        this.out.writeShort(v);
    }

    public final void writeInt(int v) throws IOException {
        this.out.writeInt(v);
    }

    public final void writeLong(long v) throws IOException {
        this.out.writeLong(v);
    }

    @Override
    public final void write(byte[] data, int off, int len) throws IOException {
        this.out.write(data, off, len);
    }

    @Override
    public final void write(byte[] data) throws IOException {
        this.out.write(data);
    }

    /**
     * The finally block releases and clears the buffer even when storing throws, so the buffered
     * bytes are not kept after a failure. A second close, or any write after close, throws
     * NullPointerException because out is null.
     */
    public final void close() throws IOException {
        try {
            String store = B.c_2(this.type);
            this.name = B.Code(this.type, this.name);
            byte[] data = this.buffer.toByteArray();
            B.v_4.Code(store, this.name, data, 0, data.length);
        }
        finally {
            this.out.close();
            this.buffer.close();
            this.out = null;
            this.buffer = null;
            this.name = null;
            this.type = 0;
        }
    }

    public final void flush() throws IOException {
        this.out.flush();
    }
}
