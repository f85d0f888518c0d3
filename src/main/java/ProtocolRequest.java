/*
 * Runs a request and reads its binary response in one of two modes chosen at construction. The
 * five-argument constructor leaves mode at 0, so readResponse reads headers and streams the raw
 * body in chunks. The six-argument constructor sets mode to -1, so the body is read as a stream of
 * one-byte opcodes describing nested elements, text and errors. Each report to owner follows one
 * order: call o(), stop with p() if the request was cancelled, otherwise pass values through C_6
 * and finish with setState.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public class ProtocolRequest extends RequestThread {
    public int mode;

    /**
     * A null message becomes "Unspecified error". The raw mode ends in state 7, and the element
     * mode ends in state 15, the same state the parser uses for server-sent errors.
     */
    @Override
    public void fail(String message) {
        if (this.mode != -1) {
            this.owner.o();
            if (this.cancelled) {
                this.owner.p();
                return;
            }
            this.owner.C_6(this.owner.Z_15(message != null ? message : "Unspecified error"));
            this.setState(7);
            return;
        }
        this.owner.o();
        if (this.cancelled) {
            this.owner.p();
            return;
        }
        this.owner.C_6(this.owner.Z_15(message != null ? message : "Unspecified error"));
        this.setState(15);
    }

    /**
     * Passes flags 0 and leaves mode at its default of 0, which selects raw body reading.
     */
    public ProtocolRequest(String url, Integer handle, String header, String postData, boolean sendFlagHeader) {
        super(url, handle, header, postData, sendFlagHeader, 0);
    }

    /**
     * Reads up to 10240 bytes at a time until cancelled or until a read returns 0 or -1. An
     * EOFException counts as -1. Each chunk is reported with state 5, and the end of the stream
     * with state 6.
     */
    public void readBody(DataInputStream in) throws IOException {
        byte[] buffer = new byte[10240];
        while (!this.cancelled) {
            int read = -1;
            try {
                read = in.read(buffer);
            } catch (EOFException e) {}
            if (read > 0) {
                this.owner.o();
                if (this.cancelled) {
                    this.owner.p();
                    return;
                }
                this.owner.c_5(read);
                // c_5 is called with the chunk size first, then the bytes are copied into the
                // array and offset that B returns for B.ad.
                System.arraycopy(buffer, 0, B.I_21(B.ad), B.o_2(B.ad), read);
                this.owner.C_6(this.owner.e_3());
                this.setState(5);
                continue;
            }
            this.owner.o();
            if (this.cancelled) {
                this.owner.p();
                return;
            }
            this.setState(6);
            return;
        }
    }

    @Override
    public final void readResponse(DataInputStream in) throws IOException {
        // Both modes first require an encoding byte of 1; any other value fails with "Unsupported
        // encoding".
        if (this.mode == -1) {
            Stack openElements = new Stack();
            if (in.readByte() != 1) {
                this.fail("Unsupported encoding");
                return;
            }
            this.readHeaders(in);
            int code;
            // Opcodes: 1 gives state 10, 2 opens an element, 3 is text (state 12), 4 closes an
            // element (state 13), 5 ends the stream (state 14), and 6 is an error message (state
            // 15).
            do {
                code = in.readByte() & 255;
                this.owner.o();
                if (this.cancelled) {
                    this.owner.p();
                    return;
                }
                switch (code) {
                    case 5: {
                        this.setState(14);
                        break;
                    }
                    case 3: {
                        this.owner.C_6(this.owner.Z_15(in.readUTF()));
                        this.setState(12);
                        break;
                    }
                    case 6: {
                        this.owner.C_6(this.owner.Z_15(in.readUTF()));
                        this.setState(15);
                        break;
                    }
                    default: {
                        this.owner.C_6(this.owner.Z_15("Protocol error"));
                        this.setState(15);
                        // Forcing code to 6 ends the loop after an unknown opcode, so no further
                        // bytes are read.
                        code = 6;
                        break;
                    }
                    case 1: {
                        this.setState(10);
                        break;
                    }
                    case 4: {
                        // An opcode 4 with no open element makes pop throw EmptyStackException,
                        // which leaves readResponse and is handled by run's catch.
                        this.owner.C_6(this.owner.Z_15((String)openElements.pop()));
                        this.setState(13);
                        break;
                    }
                    case 2: {
                        String name = in.readUTF();
                        openElements.push(name);
                        this.owner.C_6(this.owner.Z_15(name));
                        int count;
                        // The short counts name/value pairs and is doubled into a string count: 3
                        // pairs gives 6 strings. A zero or negative count passes 0 instead of an
                        // array.
                        if ((count = in.readShort() << 1) > 0) {
                            B.W = this.owner.c(count);
                            int index = 0;
                            while (index < count) {
                                B.X = this.owner.Z_15(in.readUTF());
                                B.Code_36(B.W)[B.e_2(B.W) + index] = B.X;
                                ++index;
                            }
                            this.owner.C_6(B.W);
                            // W and X are reset to 0 after the array is handed over, the same as
                            // in RequestThread.onResponse.
                            B.W = 0;
                            B.X = 0;
                        } else {
                            this.owner.C_6(0);
                        }
                        this.setState(11);
                    }
                }
            } while (!this.cancelled && code != 5 && code != 6);
        } else {
            if (in.readByte() != 1) {
                this.fail("Unsupported encoding");
                return;
            }
            this.readHeaders(in);
            // One byte after the headers is read and discarded before the body.
            in.read();
            this.readBody(in);
        }
    }

    /**
     * Passes flags 1 and sets mode to -1, which selects the element stream. The trailing String is
     * not used.
     */
    public ProtocolRequest(String url, Integer handle, String header, String postData, boolean sendFlagHeader, String string) {
        super(url, handle, header, postData, sendFlagHeader, 1);
        this.mode = -1;
    }

    /**
     * The base class reports the status and fields. The state that follows is 4 in raw mode and 9
     * in element mode, and it is skipped if the request was cancelled.
     */
    @Override
    public void onResponse(String status, Vector fields) {
        if (this.mode != -1) {
            super.onResponse(status, fields);
            if (!this.cancelled) {
                this.setState(4);
            }
            return;
        }
        super.onResponse(status, fields);
        if (!this.cancelled) {
            this.setState(9);
        }
    }
}
