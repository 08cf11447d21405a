/*
 * Decodes spotanim.dat into a static table of spot animations, each holding a model id, an
 * optional frame set, scales, a rotation and lighting values. Opcode 2 resolves its frame set from
 * FrameSet.frameSets while decoding, so FrameSet.load must run first. As in the other loaders, a
 * repeated load decodes into the existing objects.
 */
package unnamed;

public final class Sequence {

    public static Sequence[] sequences;
    private int modelId;
    /**
     * Stays null when opcode 2 is absent.
     */
    public FrameSet frameSet;
    /**
     * Both scales default to 128 when opcodes 4 and 5 are absent.
     */
    public int widthScale = 128;
    public int heightScale = 128;
    public int rotation;
    public int ambient;
    public int contrast;

    public static void load(Archive archive) {
        PacketBuffer buf = new PacketBuffer(archive.getFileData("spotanim.dat"));
        int count = buf.readUnsignedShort();
        if (sequences == null) {
            sequences = new Sequence[count];
        }

        for (int i = 0; i < count; i++) {
            if (sequences[i] == null) {
                sequences[i] = new Sequence();
            }

            sequences[i].decode(buf);
        }

        if (buf.position != buf.buffer.length) {
            System.out.println("spotanim load mismatch");
        }

    }

    public Model getModel() {
        return Model.forId(modelId);
    }

    private void decode(PacketBuffer buf) {
        while (true) {
            int opcode = buf.readUnsignedByte();

            if (opcode == 0) {
                return;
            }

            if (opcode == 1) {
                modelId = buf.readUnsignedShort();
            } else if (opcode == 2) {
                frameSet = FrameSet.frameSets[buf.readUnsignedShort()];
            } else if (opcode == 4) {
                widthScale = buf.readUnsignedShort();
            } else if (opcode == 5) {
                heightScale = buf.readUnsignedShort();
            } else if (opcode == 6) {
                rotation = buf.readUnsignedShort();
            } else if (opcode == 7) {
                ambient = buf.readUnsignedByte();
            } else if (opcode == 8) {
                contrast = buf.readUnsignedByte();
            } else {
                // Opcode 3 has no case, so it lands here too, and its payload is not skipped.
                System.out.println("Error unrecognised config code: " + opcode);
            }
        }
    }

    private Sequence() {
    }
}
