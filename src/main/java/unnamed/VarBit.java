/*
 * Loads bit-range views onto player variables from the varbit.dat entry of an archive. Each record
 * is an opcode stream ended by 0, and opcode 1 gives the varp index and the low and high bit.
 * Records flagged by opcode 2 mark their varp persistent, so VarPlayer.varps must be loaded first.
 */
package unnamed;

public final class VarBit {

    public static VarBit[] varbits;
    public int varpIndex;
    public int lowBit;
    public int highBit;
    private boolean flagged = false;

    public static void load(Archive archive) {
        PacketBuffer buf = new PacketBuffer(archive.getFileData("varbit.dat"));
        int count = buf.readUnsignedShort();
        // The array is made once; a later load reuses the existing objects and decodes over them.
        if (varbits == null) {
            varbits = new VarBit[count];
        }

        for (int i = 0; i < count; i++) {
            if (varbits[i] == null) {
                varbits[i] = new VarBit();
            }

            varbits[i].decode(buf);
            if (varbits[i].flagged) {
                VarPlayer.varps[varbits[i].varpIndex].persistent = true;
            }
        }

        // Leftover bytes only print a warning.
        if (buf.position != buf.buffer.length) {
            System.out.println("varbit load mismatch");
        }

    }

    private void decode(PacketBuffer buf) {
        while (true) {
            int opcode = buf.readUnsignedByte();

            if (opcode == 0) {
                return;
            }

            if (opcode == 1) {
                varpIndex = buf.readUnsignedShort();
                lowBit = buf.readUnsignedByte();
                highBit = buf.readUnsignedByte();
            } else if (opcode == 10) {
                // Opcodes 10, 3 and 4 carry data that is read and discarded.
                buf.readLine();
            } else if (opcode == 2) {
                flagged = true;
            } else if (opcode == 3) {
                buf.readInt();
            } else if (opcode == 4) {
                buf.readInt();
            } else {
                // An unknown opcode consumes no operand, so decoding goes on from the next byte.
                System.out.println("Error unrecognised config code: " + opcode);
            }
        }
    }

    private VarBit() {
    }
}
