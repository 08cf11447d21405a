/*
 * Checks name lookup in archives stored both ways, the decoding of every definition file that
 * Configs builds, and the messages printed for an unknown opcode and for leftover bytes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArchiveConfigTest {

    @Test
    public void readsFilesByNameCompressedWholeOrFileByFile() {
        // true compresses the whole archive body once; false compresses each file on its own.
        for (boolean whole : new boolean[]{true, false}) {
            Archive archive = new Archive(Configs.archive(whole, new String[]{"one.dat", "Two.dat"}, new byte[][]{"first".getBytes(), "second".getBytes()}));
            // Lookup ignores case because names are hashed upper-cased, and a name not present
            // gives null.
            assertArrayEquals("second".getBytes(), archive.getFileData("two.DAT"));
            assertArrayEquals("first".getBytes(), archive.getFileData("one.dat"));
            assertNull(archive.getFileData("three.dat"));
        }
    }

    @Test
    public void decodesEachDefinitionFile() {
        Configs.client();
        assertTrue(VarPlayer.varps[1].persistent);
        assertFalse(VarPlayer.varps[2].persistent);
        assertEquals(7, VarPlayer.varps[1].varpRef);
        assertEquals(1, VarBit.varbits[0].varpIndex);
        assertEquals(4, VarBit.varbits[0].highBit);

        FrameSet frames = FrameSet.frameSets[0];
        assertArrayEquals(new int[]{10, 11, 12}, frames.frameIds);
        // Frame 1 was stored with delay 0, which frameLength raises to 1.
        assertEquals(1, frames.frameLength(1));
        assertEquals(3, frames.frameLength(2));
        assertEquals(1, frames.loopOffset);
        // The second frame set has no opcode 2, so loopOffset keeps -1.
        assertEquals(-1, FrameSet.frameSets[1].loopOffset);
        assertEquals(1, FrameSet.frameSets[1].interruptMode);

        Sequence spot = Sequence.sequences[0];
        assertSame(FrameSet.frameSets[1], spot.frameSet);
        assertEquals(256, spot.heightScale);
        assertEquals(180, spot.rotation);
        assertEquals(128, Sequence.sequences[1].widthScale);
        // Sequence 1 carries only opcode 1, so its scale and frame set keep their defaults.
        assertNull(Sequence.sequences[1].frameSet);

        assertArrayEquals(new int[]{2, 3, -1}, LocDef.forId(1).childIds);
        assertEquals(-1, LocDef.forId(1).varpId);
        assertNull(LocDef.forId(0).childIds);
    }

    @Test
    public void reportsUnknownOpcodeAndBytesLeftOver() throws Exception {
        // The file holds count 1, then unknown opcode 99, then the terminating 0, which leaves
        // byte 7 unread and triggers the mismatch line.
        Archive archive = new Archive(Configs.archive(false, new String[]{"varp.dat"}, new byte[][]{Configs.file("s1 99 0 7")}));
        // The table is cleared before and after, so this one-entry file doesn't mix with tables
        // that other tests load.
        VarPlayer.varps = null;
        try {
            assertEquals("Error unrecognised config code: 99\nvarptype load mismatch\n", Configs.printed(() -> {
                VarPlayer.load(archive);
                return null;
            }));
        } finally {
            VarPlayer.varps = null;
        }
    }
}
