/*
 * Decodes seq.dat into a static table of frame sets, each read as opcode records up to a zero
 * byte. A second load reuses the existing table and entries and decodes into the same objects, so
 * references already held, such as Sequence.frameSet, see the new values.
 */
package unnamed;

public final class FrameSet {

    public static FrameSet[] frameSets;
    /**
     * frameIds and delays are parallel arrays of frameCount entries, replaced whenever opcode 1
     * appears.
     */
    public int frameCount;
    public int[] frameIds;
    private int[] delays;
    /**
     * Stays -1 unless opcode 2 supplies a value.
     */
    public int loopOffset = -1;
    public int interruptMode;

    public static void load(Archive archive) {
        PacketBuffer buf = new PacketBuffer(archive.getFileData("seq.dat"));
        int count = buf.readUnsignedShort();
        if (frameSets == null) {
            frameSets = new FrameSet[count];
        }

        for (int i = 0; i < count; i++) {
            if (frameSets[i] == null) {
                frameSets[i] = new FrameSet();
            }

            frameSets[i].decode(buf);
        }

        // A byte left unread after the last entry is reported, since it means the decoder and the
        // file disagree on the layout.
        if (buf.position != buf.buffer.length) {
            System.out.println("seq load mismatch");
        }

    }

    /**
     * A stored delay of 0 counts as one cycle, so delays {2, 0, 3} give lengths 2, 1, 3.
     */
    public int frameLength(int frame) {
        return delays[frame] < 1 ? 1 : delays[frame];
    }

    private void decode(PacketBuffer buf) {
        while (true) {
            int opcode = buf.readUnsignedByte();

            if (opcode == 0) {
                return;
            }

            if (opcode == 1) {
                frameCount = buf.readUnsignedByte();
                frameIds = new int[frameCount];
                delays = new int[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    frameIds[i] = buf.readUnsignedShort();
                    delays[i] = buf.readUnsignedByte();
                }
            } else if (opcode == 2) {
                loopOffset = buf.readUnsignedShort();
            } else if (opcode == 3) {
                interruptMode = buf.readUnsignedByte();
            } else {
                // No payload is skipped here, so the byte that follows is read as the next opcode.
                System.out.println("Error unrecognised config code: " + opcode);
            }
        }
    }

    private FrameSet() {
    }
}
