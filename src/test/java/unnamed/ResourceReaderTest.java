/*
 * Reads /res/chunks.pak through ResourceReader with key 0x2A. Chunks come back in file order with
 * the key undone, and skipChunks(1) passes over the first chunk so the next read returns the
 * second.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ResourceReaderTest {
    @Test
    public void readsChunksInOrderAndUndoesTheKey() {
        ResourceReader reader = new ResourceReader();
        reader.open("/res/chunks.pak", (byte) 0x2A, getClass());
        assertArrayEquals(new byte[] {1, 2, 3}, reader.readChunk());
        assertArrayEquals(new byte[] {(byte) 250, 0}, reader.readChunk());
        reader.close();
    }

    @Test
    public void skipChunksMovesToTheLaterChunk() {
        ResourceReader reader = new ResourceReader();
        reader.open("/res/chunks.pak", (byte) 0x2A, getClass());
        reader.skipChunks(1);
        assertArrayEquals(new byte[] {(byte) 250, 0}, reader.readChunk());
        reader.close();
    }
}
