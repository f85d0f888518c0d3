/*
 * Checks the bytes that addHeader appends to a request's headers for values of five sizes.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RequestThreadTest {

    @Test
    public void addHeaderMarksEachValueByItsSize() {
        B.w_4 = new MemoryManager();
        RequestThread request = new ProtocolRequest("http://example.test/", null, null, null, false);
        request.addHeader("aaaa", new byte[]{7});
        request.addHeader("bbbb", new byte[]{(byte)255});
        request.addHeader("cccc", new byte[]{1, 2, 3, 4});
        request.addHeader("dddd", new byte[]{5, 6});
        request.addHeader("eeee", new byte[300]);
        // Each entry is the name, a marker and the value. The five entries take 6, 7, 9, 8 and 9
        // bytes, 39 in all, and eeee's 300 zero bytes are left as the zeroed tail of expected.
        byte[] expected = new byte[39 + 300];
        System.arraycopy(new byte[]{'a', 'a', 'a', 'a', 2, 7,
            'b', 'b', 'b', 'b', 0, 1, (byte)255,
            'c', 'c', 'c', 'c', 3, 1, 2, 3, 4,
            'd', 'd', 'd', 'd', 0, 2, 5, 6,
            'e', 'e', 'e', 'e', 1, 0, 0, 1, 44}, 0, expected, 0, 39);
        assertArrayEquals(expected, request.headers.toByteArray());
    }
}
