/*
 * Decodes loc.dat into a static table of location definitions, then builds a posed, rotated,
 * placed and lit Model from one. load must run before forId or getModel, and getModel builds a new
 * Model from the base one that Model.forId returns before changing it.
 */
package unnamed;

public final class LocDef {

    private static LocDef[] defs;
    private int modelId;
    public int varbitId = -1;
    public int varpId = -1;
    /**
     * Null unless opcode 2 appears; the entries are signed shorts, so -1 can sit among them, as in
     * {2, 3, -1}.
     */
    public int[] childIds;

    public static void load(Archive archive) {
        PacketBuffer buf = new PacketBuffer(archive.getFileData("loc.dat"));
        int count = buf.readUnsignedShort();
        if (defs == null) {
            defs = new LocDef[count];
        }

        for (int i = 0; i < count; i++) {
            if (defs[i] == null) {
                defs[i] = new LocDef();
            }

            defs[i].decode(buf);
        }

        if (buf.position != buf.buffer.length) {
            System.out.println("loc load mismatch");
        }

    }

    public static LocDef forId(int id) {
        return defs[id];
    }

    public Model getModel(int offsetX, int offsetY, int sizeX, int sizeY, int rotation, int shade, int frameId) {
        Model model = new Model(true, ColorUtil.frameFlag(frameId), false, Model.forId(modelId));
        // Only a real frame, not -1, prepares the skeleton and applies the frame, and the group
        // tables are dropped afterwards.
        if (frameId != -1) {
            model.prepareSkeleton();
            model.applyFrame(frameId);
            model.vertexGroups = null;
            model.faceGroups = null;
        }

        // Only the low two bits count, so rotation 5 gives one quarter turn.
        for (int turn = 0; turn < (rotation & 3); turn++) {
            model.rotate90();
        }

        // Tiles are 128 units wide, and half the footprint is added to centre the model: offset 2
        // with size 1 gives 2*128+64 = 320.
        model.translate(offsetX * 128 + sizeX * 64, 0, offsetY * 128 + sizeY * 64);
        // The shade adds to a base of 64, so shade 5 lights at 69.
        model.applyLighting(64 + shade, 850, -30, -50, -30, true);
        return model;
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
                varbitId = buf.readShort();
                varpId = buf.readShort();
                // The count is one unsigned byte, so at most 255 children.
                childIds = new int[buf.readUnsignedByte()];
                for (int i = 0; i < childIds.length; i++) {
                    childIds[i] = buf.readShort();
                }
            } else {
                System.out.println("Error unrecognised config code: " + opcode);
            }
        }
    }

    private LocDef() {
    }
}
