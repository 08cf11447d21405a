/*
 * Decompresses bzip2 data that lacks its stream header by putting the fixed header bytes in front
 * and reading through Commons Compress; an IOException is rethrown as a RuntimeException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

final class Bzip {

    /**
     * "BZh" plus the block-size digit 1, the same four bytes Configs cuts off after compressing at
     * block size 1.
     */
    private static final byte[] HEADER = {'B', 'Z', 'h', '1'};

    // The archive's bzip2 data is stored without its header.
    public static void decompress(byte[] out, int outLength, byte[] in, int inLength, int offset) {
        InputStream data = new SequenceInputStream(new ByteArrayInputStream(HEADER), new ByteArrayInputStream(in, offset, inLength));
        try (InputStream bzip = new BZip2CompressorInputStream(data)) {
            // readNBytes stops at outLength bytes or at the end of the stream, so shorter data
            // leaves the tail of out unchanged.
            bzip.readNBytes(out, 0, outLength);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
