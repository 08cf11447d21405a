/*
 * Loads player variable definitions from the varp.dat entry of an archive, decoding each record's
 * opcode stream until a 0 byte. Most operands are read and dropped. Opcode 5 keeps a reference
 * value, opcodes 8 and 11 mark the variable persistent, and opcode 3 appends the record's index to
 * a shared table. Unknown opcodes print a message and read no operand.
 */
package unnamed;

public final class VarPlayer {

    public static VarPlayer[] varps;
    private static int varpCursor;
    private static int[] varpTable;
    public int varpRef;
    public boolean persistent = false;

    public static void load(Archive archive) {
        PacketBuffer buf = new PacketBuffer(archive.getFileData("varp.dat"));
        // The table cursor restarts on each load, so a reload overwrites entries from the start.
        varpCursor = 0;
        int count = buf.readUnsignedShort();
        if (varps == null) {
            varps = new VarPlayer[count];
        }

        // Both arrays are sized from the first load's count and kept afterwards.
        if (varpTable == null) {
            varpTable = new int[count];
        }

        for (int i = 0; i < count; i++) {
            if (varps[i] == null) {
                varps[i] = new VarPlayer();
            }

            varps[i].decode(buf, i);
        }

        if (buf.position != buf.buffer.length) {
            System.out.println("varptype load mismatch");
        }

    }

    private void decode(PacketBuffer buf, int index) {
        while (true) {
            int opcode = buf.readUnsignedByte();
            if (opcode == 0) {
                return;
            }

            if (opcode == 1) {
                buf.readUnsignedByte();
            } else  if (opcode == 2) {
                buf.readUnsignedByte();
            } else if (opcode == 3) {
                // Records indexes in record order; if records 4 and 9 carry opcode 3, the table
                // begins 4, 9.
                varpTable[varpCursor++] = index;
            } else if (opcode == 4) {
            } else if (opcode == 5) {
                varpRef = buf.readUnsignedShort();
            } else if (opcode == 6) {
            } else if (opcode == 7) {
                buf.readInt();
            } else if (opcode == 8) {
                persistent = true;
            } else if (opcode == 10) {
                buf.readLine();
            } else if (opcode == 11) {
                persistent = true;
            } else if (opcode == 12) {
                buf.readInt();
            } else if (opcode == 13) {
            } else {
                System.out.println("Error unrecognised config code: " + opcode);
            }
        }
    }

    private VarPlayer() {
    }
}
