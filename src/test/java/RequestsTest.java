/*
 * Runs B.run against the Proxy stub, which serves stubs/site on a free port, and compares the
 * lines it returns; patch records go to a temporary directory. Each request picks its server
 * through the system property server, so a test can point it at the proxy, at localhost:1 where
 * nothing answers, or at a hand-made server. One test drives the lock of B.w_4 by hand to check
 * that a cancelled request delivers nothing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class RequestsTest {
    private static String proxy;
    private static File records;
    /**
     * Fails a test after ten seconds instead of letting a stuck request thread hang the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    @BeforeClass
    public static void start() throws Exception {
        B.w_4 = B.v_4 = new MemoryManager();
        // Port 0 lets the system choose a free port, which is read back below through
        // getLocalPort.
        Proxy server = new Proxy(0, new File("stubs/site"));
        server.start();
        RequestsTest.proxy = "localhost:" + server.server.getLocalPort();
        RequestsTest.records = Files.createTempDirectory("records").toFile();
        // B.record reads this property, so patch files land in the temporary directory and not in
        // data.
        System.setProperty("records", RequestsTest.records.getPath());
    }

    private static Vector run(String server, String command, String argument) throws Exception {
        System.setProperty("server", server);
        return B.run(command, argument);
    }

    private static byte[] record(String name) throws Exception {
        return Files.readAllBytes(new File(RequestsTest.records, "10/" + name).toPath());
    }

    @Test
    public void loadsPageAsDocument() throws Exception {
        // A start tag without attributes shows null where the attribute list would be.
        List<String> expected = Arrays.asList("9 \"200 OK\" [\"Content-Length\", \"127\"]", "10",
            "11 \"page\" [\"title\", \"Welcome\"]", "11 \"item\" [\"id\", \"1\", \"kind\", \"link\"]", "12 \"Start\"", "13 \"item\"",
            "11 \"item\" [\"id\", \"2\"]", "12 \"Help\"", "11 \"note\" null", "13 \"note\"", "13 \"item\"", "13 \"page\"", "14");
        assertEquals(expected, run(RequestsTest.proxy, "page", "http://example.test/index.xml"));
    }

    @Test
    public void loadsData() throws Exception {
        // The second event carries a byte array, which describe shows by its length, 28.
        assertEquals(Arrays.asList("4 \"200 OK\" [\"Content-Length\", \"28\"]", "5 28", "6"),
            run(RequestsTest.proxy, "data", "http://example.test/data.txt"));
    }

    @Test
    public void nothingReachesThreadAfterCancel() throws Exception {
        System.setProperty("server", RequestsTest.proxy);
        Vector events = new Vector();
        RequestThread request = new ProtocolRequest("http://example.test/index.xml", new Integer(B.handle(events)), null, null, false, "");
        // The test thread takes the lock first, so the request thread cannot deliver; the loop
        // waits until that thread reports WAITING, then cancels it.
        B.w_4.o();
        request.start();
        while (request.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        request.cancel();
        // Only the lock holder may call p(). p() also drops anything pushed, and after cancel no
        // event may reach events.
        B.w_4.p();
        request.join();
        assertTrue(events.isEmpty());
    }

    @Test
    public void pageAndDataErrorsReachThread() throws Exception {
        assertEquals(Arrays.asList("9 \"404 Not Found\" null", "15 \"No such file: /missing.xml\""),
            run(RequestsTest.proxy, "page", "http://example.test/missing.xml"));
        assertEquals(Arrays.asList("9 \"200 OK\" [\"Content-Length\", \"28\"]", "10", "15 \"Content is not allowed in prolog.\""),
            run(RequestsTest.proxy, "page", "http://example.test/data.txt"));
        // Nothing listens on port 1, so the connection fails; a page then reports state 15 and
        // data reports state 7.
        assertEquals(Arrays.asList("15 \"Can not open connection\""), run("localhost:1", "page", "http://example.test/index.xml"));
        assertEquals(Arrays.asList("7 \"Can not open connection\""), run("localhost:1", "data", "http://example.test/data.txt"));
    }

    @Test
    public void downloadsResource() throws Exception {
        // A lone resource has no thread, so only the content line appears.
        assertEquals(Arrays.asList("content 17"), run(RequestsTest.proxy, "resource", "logo.txt"));
    }

    @Test
    public void updatesExtensions() throws Exception {
        assertEquals(Arrays.asList("4 \"200 OK\" null", "resume 1"), run(RequestsTest.proxy, "extensions", "maps,other"));
        assertArrayEquals("maps code\n".getBytes(), record("code.patch"));
        assertArrayEquals("maps resources\n".getBytes(), record("resource.patch"));
    }

    @Test
    public void resourceAndExtensionFailures() throws Exception {
        assertEquals(Arrays.asList("404 Not Found"), run(RequestsTest.proxy, "resource", "missing.txt"));
        assertEquals(Arrays.asList("Invalid content length"), run(RequestsTest.proxy, "resource", "empty.txt"));
        // Installs maps first, so the next call, which names only other, must remove both patch
        // files.
        run(RequestsTest.proxy, "extensions", "maps");
        assertEquals(Arrays.asList("4 \"200 OK\" null", "resume 1"), run(RequestsTest.proxy, "extensions", "other"));
        assertFalse(new File(RequestsTest.records, "10/code.patch").exists());
        assertFalse(new File(RequestsTest.records, "10/resource.patch").exists());
        assertEquals(Arrays.asList("resume -1"), run("localhost:1", "extensions", "maps"));
    }

    @Test
    public void patchCutShortIsNotStoredAndConnectionEnds() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Thread answer = new Thread(() -> {
            // Serves a single connection with a fixed reply and shuts its output, so the client
            // sees the end of the stream.
            try (Socket socket = server.accept()) {
                socket.getOutputStream().write(new byte[] {1, 0, (byte)200, 0, 0, 0, 2, 'O', 'K', 0, 0, 0, 0, 0, 0, 10, 'm', 'a', 'p', 's'});
                socket.shutdownOutput();
                socket.getInputStream().readAllBytes();
            }
            catch (IOException e) {
            }
        });
        answer.start();
        // Removes any code.patch left by earlier tests, so the final check concerns this run only.
        new File(RequestsTest.records, "10/code.patch").delete();
        assertEquals(Arrays.asList("4 \"200 OK\" null", "resume -1"), run("localhost:" + server.getLocalPort(), "extensions", "maps"));
        assertFalse(new File(RequestsTest.records, "10/code.patch").exists());
        // ends only once the program lets the connection go
        answer.join();
        server.close();
    }
}
