// Stand-in for the program's proxy server: serves the files under ROOT, one request a connection.
// Run as: java stubs/Proxy.java PORT ROOT
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class Proxy extends Thread {
    public final ServerSocket server;
    private final File root;

    public Proxy(int port, File root) throws IOException {
        this.server = new ServerSocket(port);
        this.root = root;
        this.setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        new Proxy(Integer.parseInt(args[0]), new File(args[1])).run();
    }

    public void run() {
        while (true) {
            try (Socket socket = this.server.accept()) {
                this.answer(new DataInputStream(socket.getInputStream()), new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
            }
            catch (Exception e) {
                if (this.server.isClosed()) {
                    return;
                }
                e.printStackTrace();
            }
        }
    }

    private void answer(DataInputStream in, DataOutputStream out) throws Exception {
        int method = in.readByte();
        int flags = in.readByte();
        String address = in.readUTF();
        in.readFully(new byte[in.readInt()]);
        String post = in.readUTF();
        URI uri = new URI(address);
        File file = new File(this.root, uri.getHost() + uri.getPath());
        if (method == 3 && file.isDirectory()) {
            String names = "";
            for (String field : post.split("&")) {
                if (field.startsWith("extensions=")) {
                    names = URLDecoder.decode(field.substring(11), "UTF-8");
                }
            }
            Proxy.head(out, address, 200, "OK", null);
            out.writeByte(0);
            Proxy.join(out, file, names, ".code");
            Proxy.join(out, file, names, ".res");
        } else if (!file.isFile()) {
            Proxy.head(out, address, 404, "Not Found", null);
            if (flags == 1) {
                out.writeByte(6);
                out.writeUTF("No such file: " + uri.getPath());
            } else {
                out.writeByte(0);
            }
        } else if (flags == 1) {
            Proxy.head(out, address, 200, "OK", String.valueOf(file.length()));
            try {
                SAXParserFactory.newInstance().newSAXParser().parse(file, new Events(out));
            }
            catch (SAXException e) {
                out.writeByte(6);
                out.writeUTF(String.valueOf(e.getMessage()));
            }
        } else {
            Proxy.head(out, address, 200, "OK", String.valueOf(file.length()));
            out.writeByte(0);
            out.write(Files.readAllBytes(file.toPath()));
        }
        out.flush();
    }

    private static void head(DataOutputStream out, String address, int status, String message, String length) throws IOException {
        out.writeByte(1);
        out.writeShort(status);
        out.writeUTF(address);
        out.writeUTF(message);
        out.writeShort(length != null ? 1 : 0);
        if (length != null) {
            out.writeUTF("Content-Length");
            out.writeUTF(length);
        }
    }

    // The named extensions' files of one kind, one after another, behind their length
    private static void join(DataOutputStream out, File folder, String names, String suffix) throws IOException {
        ByteArrayOutputStream files = new ByteArrayOutputStream();
        for (String name : names.split(",")) {
            File file = new File(folder, name + suffix);
            if (!name.isEmpty() && file.isFile()) {
                files.write(Files.readAllBytes(file.toPath()));
            }
        }
        out.writeInt(files.size());
        files.writeTo(out);
    }

    // The document's SAX events in the envelope's codes
    private static final class Events extends DefaultHandler {
        private final DataOutputStream out;
        private final StringBuffer text = new StringBuffer();

        Events(DataOutputStream out) {
            this.out = out;
        }

        private void put(Object... items) throws SAXException {
            try {
                for (Object item : items) {
                    if (item instanceof String) {
                        this.out.writeUTF((String)item);
                    } else {
                        this.out.writeByte((Integer)item);
                    }
                }
            }
            catch (IOException e) {
                throw new SAXException(e);
            }
        }

        private void text() throws SAXException {
            if (!this.text.toString().isBlank()) {
                this.put(3, this.text.toString());
            }
            this.text.setLength(0);
        }

        public void startDocument() throws SAXException {
            this.put(1);
        }

        public void startElement(String uri, String local, String name, Attributes attributes) throws SAXException {
            this.text();
            this.put(2, name, attributes.getLength() >> 8, attributes.getLength() & 255);
            int index = 0;
            while (index < attributes.getLength()) {
                this.put(attributes.getQName(index), attributes.getValue(index));
                ++index;
            }
        }

        public void characters(char[] chars, int start, int length) {
            this.text.append(chars, start, length);
        }

        public void endElement(String uri, String local, String name) throws SAXException {
            this.text();
            this.put(4);
        }

        public void endDocument() throws SAXException {
            this.put(5);
        }
    }
}
