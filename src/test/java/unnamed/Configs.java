/*
 * Builds test fixtures: token files, archives in the two storage layouts, a client loaded from
 * five definition files, and capture of standard output.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

// Builds config archives for the tests; a file is written from tokens: N a byte, sN a short.
final class Configs {

    /**
     * NAMES and FILES are parallel, with one token file per definition name.
     */
    static final String[] NAMES = {"varp.dat", "varbit.dat", "seq.dat", "spotanim.dat", "loc.dat"};
    static final String[] FILES = {
            "s3  0  5 s7 0  0",
            "s1  1 s1 2 4 2 0",
            "s2  1 3 s10 2 s11 0 s12 3 2 s1 0  1 2 s20 1 s21 1 3 1 0",
            "s2  1 s100 2 s1 4 s64 5 s256 6 s180 7 10 8 20 0  1 s101 0",
            "s5  1 s200 0  2 s0 s-1 3 s2 s3 s-1 0  1 s202 0  1 s203 0  2 s-1 s0 2 s3 s2 0"};

    static client client() {
        byte[][] files = new byte[FILES.length][];
        for (int i = 0; i < files.length; i++) {
            files[i] = file(FILES[i]);
        }

        client game = new client();
        game.load(new Archive(archive(true, NAMES, files)));
        return game;
    }

    /**
     * Tokens go into a 200-byte buffer, which caps the size of any file; the result is trimmed to
     * the bytes written.
     */
    static byte[] file(String tokens) {
        PacketBuffer buf = new PacketBuffer(new byte[200]);
        for (String token : tokens.trim().split("\\s+")) {
            if (token.startsWith("s")) {
                buf.writeShort(Integer.parseInt(token.substring(1)));
            } else {
                buf.writeByte(Integer.parseInt(token));
            }
        }

        return Arrays.copyOf(buf.buffer, buf.position);
    }

    /**
     * The body is the file count, then for each file a name hash, unpacked length and stored
     * length, then all stored data in order; the outer header gives the unpacked and packed body
     * lengths.
     */
    static byte[] archive(boolean whole, String[] names, byte[][] files) {
        PacketBuffer body = new PacketBuffer(new byte[2000]);
        body.writeShort(names.length);
        byte[][] stored = new byte[files.length][];
        for (int i = 0; i < names.length; i++) {
            // With whole set, files stay raw and the body is compressed once; otherwise each file
            // is compressed and the body stays plain.
            stored[i] = whole ? files[i] : bzip(files[i]);
            int hash = 0;
            for (char c : names[i].toUpperCase().toCharArray()) {
                // The hash runs over the upper-cased name: "AB" gives 33, then 33*61 + 34 = 2047.
                hash = hash * 61 + c - 32;
            }

            body.writeInt(hash);
            body.writeMedium(files[i].length);
            body.writeMedium(stored[i].length);
        }

        for (byte[] data : stored) {
            body.writeBytes(data, data.length, 0);
        }

        byte[] plain = Arrays.copyOf(body.buffer, body.position);
        byte[] packed = whole ? bzip(plain) : plain;
        // The six extra bytes are the two 3-byte length fields.
        PacketBuffer out = new PacketBuffer(new byte[packed.length + 6]);
        out.writeMedium(plain.length);
        out.writeMedium(packed.length);
        out.writeBytes(packed, packed.length, 0);
        return out.buffer;
    }

    // bzip2 without its "BZh1" header, as the archive stores it.
    private static byte[] bzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bzip = new BZip2CompressorOutputStream(out, 1)) {
            bzip.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // At block size 1 the stream starts with "BZh1", and dropping those four bytes gives the
        // stored form.
        return Arrays.copyOfRange(out.toByteArray(), 4, out.size());
    }

    /**
     * Runs the task with System.out redirected into a buffer and returns everything it printed.
     */
    static String printed(Callable<?> task) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            task.call();
        } finally {
            // Restored in finally, so a failing task still leaves the console in place.
            System.setOut(console);
        }

        return out.toString();
    }
}
