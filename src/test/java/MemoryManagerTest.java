/*
 * Calls MemoryManager.estimateMemory once per rule and checks the B.Z_11 each rule gives. Each
 * static flag is cleared before the next is set, so only one rule applies at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryManagerTest {

    @Test
    public void estimatesMemoryByEachRule() {
        MemoryManager.fixedMemory = true;
        MemoryManager.estimateMemory();
        assertEquals(1000000L, B.Z_11);

        MemoryManager.fixedMemory = false;
        MemoryManager.freeMemoryBased = true;
        MemoryManager.estimateMemory();
        assertTrue(B.Z_11 > Runtime.getRuntime().freeMemory());

        MemoryManager.freeMemoryBased = false;
        MemoryManager.keepExisting = true;
        B.Z_11 = 12345L;
        MemoryManager.estimateMemory();
        assertEquals(12345L, B.Z_11);

        MemoryManager.keepExisting = false;
        int limit = B.bp;
        B.bp = 3;
        MemoryManager.estimateMemory();
        // With bp 3 this rule yields 4 + 4 * 8192 = 32772.
        assertEquals(4 + 4 * 8192, B.Z_11);

        MemoryManager.memoryModel = 6;
        MemoryManager.estimateMemory();
        assertTrue(B.Z_11 > 4 + 4 * 8192);
        // Restores memoryModel and bp, because these statics outlive the test.
        MemoryManager.memoryModel = -1;
        B.bp = limit;
    }
}
