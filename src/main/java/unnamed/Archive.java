/*
 * Parses a packed container of named files. The header gives the unpacked and stored sizes, and
 * when they differ the whole body is bzip-decompressed first. A table then records a name hash, an
 * unpacked size and a stored size for each file, and the data offsets are worked out from these.
 * getFileData hashes the requested name, finds the matching entry and returns its bytes. Those
 * bytes are decompressed one file at a time when the archive as a whole was not compressed.
 */
package unnamed;

final class Archive {

    private final byte[] data;
    private final int fileCount;
    private final int[] hashes;
    private final int[] sizes;
    private final int[] compressedSizes;
    private final int[] offsets;
    private final boolean compressed;

    public Archive(byte[] data) {
        int decompressedSize;
        int storedSize;
        PacketBuffer buf = new PacketBuffer(data);

        decompressedSize = buf.readMedium();
        storedSize = buf.readMedium();
        if (storedSize != decompressedSize) {
            byte[] out = new byte[decompressedSize];
            // Compressed data starts at offset 6, just past the two 3-byte size fields.
            Bzip.decompress(out, decompressedSize, data, storedSize, 6);
            this.data = out;
            buf = new PacketBuffer(this.data);
            compressed = true;
        } else {
            this.data = data;
            compressed = false;
        }

        fileCount = buf.readUnsignedShort();
        this.hashes = new int[fileCount];
        this.sizes = new int[fileCount];
        this.compressedSizes = new int[fileCount];
        this.offsets = new int[fileCount];
        // Each table entry is 10 bytes (a 4-byte hash plus two 3-byte sizes), so file data begins
        // right after the table. Each file follows the previous one by that file's stored size.
        int offset = buf.position + fileCount * 10;
        for (int i = 0; i < fileCount; i++) {
            this.hashes[i] = buf.readInt();
            this.sizes[i] = buf.readMedium();
            this.compressedSizes[i] = buf.readMedium();
            this.offsets[i] = offset;
            offset += compressedSizes[i];
        }

    }

    public byte[] getFileData(String name) {
        byte[] result = null;
        int hash = 0;
        // Entries are looked up by a hash of the upper-cased file name.
        String upper = name.toUpperCase();
        for (int idx = 0; idx < upper.length(); idx++) {
            // For example, "AB" hashes to (65 - 32) * 61 + (66 - 32) = 2047; with long names the
            // int arithmetic wraps on overflow.
            hash = hash * 61 + upper.charAt(idx) - 32;
        }

        for (int idx = 0; idx < fileCount; idx++) {
            if (hashes[idx] == hash) {
                if (result == null) {
                    result = new byte[sizes[idx]];
                }

                // When the whole archive was decompressed, entries are stored plain and copied;
                // otherwise each entry is decompressed on its own from its offset. If no hash
                // matches, the method returns null.
                if (!compressed) {
                    Bzip.decompress(result, sizes[idx], data, compressedSizes[idx], offsets[idx]);
                } else {
                    System.arraycopy(data, offsets[idx], result, 0, sizes[idx]);
                }

                return result;
            }
        }

        return null;
    }

}
