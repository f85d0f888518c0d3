import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// The response stream of a connection that B.Code(params, options) opened to the proxy
public final class Code extends FilterInputStream {

    public Code(InputStream in) {
        super(in);
    }

    /**
     * force is not used; the stream closes either way.
     */
    public final void Code(boolean force) throws IOException {
        this.close();
    }
}
