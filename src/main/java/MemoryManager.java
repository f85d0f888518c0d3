/*
 * Estimates how much heap memory is free and stores the figure in B.Z_11, picking one of three
 * ways through static flags: a fixed value, a scaled free-memory reading, or an allocation probe.
 * Callers set fixedMemory, freeMemoryBased, keepExisting and memoryModel before calling
 * estimateMemory.
 */
import java.util.Vector;

public final class MemoryManager extends B {
    public static int memoryModel = -1;
    public static boolean freeMemoryBased;
    public static boolean keepExisting;
    public static int sizeCap;
    public static boolean useCache;
    public static boolean verbose;
    public static boolean strict;
    public static boolean logEnabled;
    public static String key;
    public static String label;
    public static boolean debug;
    public static boolean trace;
    public static int primaryIndex = -1;
    public static int secondaryIndex = -1;
    public static boolean forceGc;
    public static boolean lowMemory;
    public static boolean ignoreLimit;
    public static boolean fixedMemory;
    public static boolean checkCache;

    public MemoryManager() {
        super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public static void estimateMemory() {
        System.gc();
        if (fixedMemory) {
            B.Z_11 = 1000000L;
        } else if (freeMemoryBased) {
            // Multiplies by 10 and shifts right by 3, giving 1.25 times free memory: 800000 free
            // bytes becomes 1000000.
            B.Z_11 = ((Runtime.getRuntime().freeMemory() * 10) >> 3);
        } else if (!keepExisting || B.Z_11 <= 0) {
            // Probe the heap by allocating 8 KB blocks until allocation fails or the block limit is reached
            Vector<byte[]> blocks = new Vector<byte[]>(B.bp);
            int count = 0;
            try {
                System.gc();
                // The condition uses <=, so up to B.bp + 1 blocks are allocated.
                while (blocks.size() <= B.bp) {
                    blocks.addElement(new byte[8192]);
                    ++count;
                }
            }
            catch (Throwable e) {}
            // An OutOfMemoryError during the probe is caught by the Throwable handler and ends the
            // loop with count holding the blocks already allocated.
            System.gc();
            // Shifting left by 13 multiplies by 8192, the block size: 100 blocks gives 4 + 819200
            // = 819204.
            B.Z_11 = 4 + (count << 13);
            // With memory model 6, a freeMemory reading larger than the probe result replaces it.
            if (MemoryManager.memoryModel == 6) {
                B.Z_11 = Math.max(B.Z_11, Runtime.getRuntime().freeMemory());
            }
        }
    }
}
