/*
 * Reads and writes network and cache data in a byte array with a byte cursor, plus a separate bit
 * cursor for packed bit fields. Formats cover big-endian, little-endian and mixed byte orders, and
 * per-byte transforms that add 128, negate, or subtract from 128. They also cover variable-length
 * smart values, text ended by a zero or newline byte, and an RSA step over the written bytes.
 * Outgoing opcodes are offset by the attached ISAAC cipher's key stream. No method checks bounds,
 * so running past the end throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

import util.Logger;
import java.math.BigInteger;

public final class PacketBuffer extends Node {


    public byte[] buffer;
    public int position;
    public int bitPosition;

    private static final int[] BIT_MASKS;

    public IsaacCipher cipher;
    private static int poolSize;
    private static final Pool pool;

    static {
        // Entry n has the low n bits set, so entry 8 is 255 and entry 32 covers all bits; readBits
        // uses this table to keep only the wanted bits.
        BIT_MASKS = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535,
                131071, 262143, 524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727,
                268435455, 536870911, 1073741823, Integer.MAX_VALUE, -1};
        pool = new Pool();
    }

    public static PacketBuffer acquire() {
        synchronized(pool) {
            PacketBuffer buf = null;

            // The count check and the pop happen under the pool lock. When the count is zero or
            // the pop gives null, a fresh 5000-byte buffer is made outside the lock.
            if(poolSize > 0) {
                poolSize--;
                buf = (PacketBuffer) pool.pop();
            }

            if(buf != null) {
                buf.position = 0;
                return buf;
            }
        }

        PacketBuffer buf = new PacketBuffer();
        buf.position = 0;
        buf.buffer = new byte[5000];
        return buf;
    }

    private PacketBuffer() {
    }

    public PacketBuffer(byte[] buffer) {
        this.buffer = buffer;
        this.position = 0;
    }

    public void writeOpcode(int opcode) {
        // The opcode is shifted by the next cipher key, so cipher must be set first and the reader
        // must step the same key stream in the same order.
        buffer[position++] = (byte) (opcode + cipher.nextKey());
    }

    public void writeByte(int value) {
        buffer[position++] = (byte) value;
    }

    public void writeShort(int value) {
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) value;
    }

    public void writeShortLE(int value) {
        buffer[position++] = (byte) value;
        buffer[position++] = (byte) (value >> 8);
    }

    public void writeMedium(int value) {
        buffer[position++] = (byte) (value >> 16);
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) value;
    }

    public void writeInt(int value) {
        buffer[position++] = (byte) (value >> 24);
        buffer[position++] = (byte) (value >> 16);
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) value;
    }

    public void writeIntLE(int value) {
        buffer[position++] = (byte) value;
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) (value >> 16);
        buffer[position++] = (byte) (value >> 24);
    }

    public String readCString() {
        int pos = position;
        // Scans to the zero terminator. The string excludes the terminator, position ends just
        // past it, and the bytes are decoded with the platform default charset.
        while (buffer[position++] != 0) {
        }
        return new String(buffer, pos, (position - pos) - 1);
    }

    public void writeLong(long value) {
        try {
            buffer[position++] = (byte) (value >> 56);
            buffer[position++] = (byte) (value >> 48);
            buffer[position++] = (byte) (value >> 40);
            buffer[position++] = (byte) (value >> 32);
            buffer[position++] = (byte) (value >> 24);
            buffer[position++] = (byte) (value >> 16);
            buffer[position++] = (byte) (value >> 8);
            buffer[position++] = (byte) value;
        } catch (RuntimeException e) {
            Logger.reportError("14395, 5, " + value + ", " + e.toString());
            throw new RuntimeException();
        }
    }

    public void writeStringLn(String text) {
        // Copies text.length() bytes of the default-charset encoding, then writes a newline byte
        // 10.
        System.arraycopy(text.getBytes(), 0, buffer, position, text.length());
        position += text.length();
        buffer[position++] = 10;
    }

    public void writeBytes(byte[] src, int length, int offset) {
        for (int i = offset; i < offset + length; i++) {
            buffer[position++] = src[i];
        }
    }

    public void patchByte(int value) {
        // Back-fills a length byte written before a block of value bytes. A placeholder at p
        // followed by 5 bytes leaves position at p + 6, and patchByte(5) then writes 5 at p.
        buffer[position - value - 1] = (byte) value;
    }

    public int readUnsignedByte() {
        return buffer[position++] & 0xFF;
    }

    public byte readByte() {
        return buffer[position++];
    }

    public int readUnsignedShort() {
        position += 2;
        return ((buffer[position - 2] & 0xff) << 8) + (buffer[position - 1] & 0xff);
    }

    public int readShort() {
        position += 2;
        int value = ((buffer[position - 2] & 0xff) << 8) + (buffer[position - 1] & 0xff);
        // Sign conversion: 0xFFFF reads as 65535 and becomes -1.
        if (value > 32767)
            value -= 65536;
        return value;
    }

    public int readMedium() {
        position += 3;
        return ((buffer[position - 3] & 0xff) << 16) + ((buffer[position - 2] & 0xff) << 8) + (buffer[position - 1] & 0xff);
    }

    public int readInt() {
        position += 4;
        return (((buffer[position - 4] & 0xff) << 24) + ((buffer[position - 3] & 0xff) << 16) + ((buffer[position - 2] & 0xff) << 8) + (buffer[position - 1] & 0xff));
    }

    public long readLong() {
        // Each half is masked to unsigned first, so a negative low half does not borrow from the
        // high half.
        long msi = readInt() & 0xffffffffL;
        long lsi = readInt() & 0xffffffffL;
        return (msi << 32) + lsi;
    }

    public String readLine() {
        int pos = position;
        while (buffer[position++] != 10) {
        }
        return new String(buffer, pos, (position - pos) - 1);
    }

    public byte[] readLineBytes() {
        int pos = position;
        // Like readLine, but returns the raw bytes without the newline instead of decoding them.
        while (buffer[position++] != 10) {
        }
        byte[] b = new byte[(position - pos) - 1];
        System.arraycopy(buffer, pos, b, 0, position - 1 - pos);
        return b;
    }

    public void readBytes(int length, int offset, byte[] dst) {
        for (int i = offset; i < offset + length; i++) {
            dst[i] = buffer[position++];
        }
    }

    public void startBitAccess() {
        // The bit cursor starts at the current byte, and bit reads must end with endBitAccess so
        // the byte cursor follows them.
        bitPosition = position * 8;
    }

    // Reads n bits, most significant first, starting at the current bit position.
    public int readBits(int n) {
        // Example with bitPosition 5 and n = 6: 3 bits remain in byte 0, so its low 3 bits are
        // shifted left by 3. The top 3 bits of byte 1 are then added.
        int byteIdx = bitPosition >> 3;
        int bitsLeft = 8 - (bitPosition & 7);
        int value = 0;
        bitPosition += n;
        for (; n > bitsLeft; n -= bitsLeft, bitsLeft = 8) {
            value += (buffer[byteIdx++] & BIT_MASKS[bitsLeft]) << (n - bitsLeft);
        }

        int result;
        if (n == bitsLeft) {
            result = value + (buffer[byteIdx] & BIT_MASKS[bitsLeft]);
        } else {
            result = value + (buffer[byteIdx] >> (bitsLeft - n) & BIT_MASKS[n]);
        }
        return result;
    }

    public void endBitAccess() {
        // Rounds up to the next whole byte, so a partly used byte is skipped.
        position = (bitPosition + 7) / 8;
    }

    public int readSignedSmart() {
        // One byte gives -64..63, and two bytes give -16384..16383 (0x8000 - 49152 up to 0xFFFF -
        // 49152).
        if ((buffer[position] & 0xFF) < 128)  {
            return readUnsignedByte() - 64;
        }
        return readUnsignedShort() - 49152;
    }

    // One byte for values below 128, otherwise two bytes with the top bit set.
    public int readSmart() {
        // The ranges are 0..127 and 0..32767, and the peek at position does not advance the
        // cursor.
        if ((buffer[position] & 0xFF) < 128) {
            return readUnsignedByte();
        }
        return readUnsignedShort() - 32768;
    }

    public void encryptRsa(BigInteger exponent, BigInteger modulus) {
        // Treats bytes 0 to position as one signed big-endian number and raises it to exponent mod
        // modulus. The buffer is then rewritten as a one-byte length followed by the result.
        int length = this.position;
        this.position = 0;
        byte[] raw = new byte[length];
        readBytes(length, 0, raw);
        byte[] enc = new BigInteger(raw).modPow(exponent, modulus).toByteArray();
        this.position = 0;
        writeByte(enc.length);
        writeBytes(enc, enc.length, 0);
    }

    public void writeByteNeg(int value) {
        buffer[position++] = (byte) -value;
    }

    public void writeByteSub(int value) {
        buffer[position++] = (byte) (128 - value);
    }

    public int readByteAdd() {
        // Undoes the +128 transform by computing (b - 128) & 0xFF, so a stored 0x80 reads as 0.
        return buffer[position++] - 128 & 0xFF;
    }

    public int readByteNeg() {
        // Undoes writeByteNeg: a stored 0xFF (-1) reads as 1.
        return -buffer[position++] & 0xFF;
    }

    public int readByteSub() {
        // Undoes writeByteSub: a stored 0x7F reads as 1.
        return 128 - buffer[position++] & 0xFF;
    }

    public byte readByteNegated() {
      // Signed form of the negate inverse, returning a byte in -128..127.
      return (byte) -buffer[position ++];
    }

    public byte readByteSubbed() {
        return (byte) (128 - buffer[position ++]);
    }

    public void writeShortLEPlain(int value) {
        buffer[position++] = (byte) value;
        buffer[position++] = (byte) (value >> 8);
    }

    public void writeShortAdd(int value) {
        // Writes the high byte first, then the low byte plus 128; readShortAdd reverses this.
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) (value + 128);
    }

    public void writeShortLEAdd(int value) {
        // Writes the low byte plus 128 first, then the high byte; readShortLEAdd reverses this.
        buffer[position++] = (byte) (value + 128);
        buffer[position++] = (byte) (value >> 8);
    }

    public int readShortLEUnsigned() {
        position += 2;
        // Low byte first, so the bytes 0x34 0x12 read as 0x1234.
        return (buffer[position - 1] & 255) << 8 | buffer[position - 2] & 255;
    }

    public int readShortAdd() {
        position += 2;
        return ((buffer[position - 2] & 255) << 8 | buffer[position - 1] - 128 & 255);
    }

    public int readShortLEAdd() {
        position += 2;
        return (buffer[position - 1] & 255) << 8 | buffer[position - 2] - 128 & 255;
    }

    public int readShortLESigned() {
        position += 2;
        int u = (buffer[position - 1] & 255) << 8 | buffer[position - 2] & 255;
        if (u > Short.MAX_VALUE) {
            u -= 65536;
        }

        return u;
    }

    public int readShortLEAddSigned() {
        position += 2;
        int u = (buffer[position - 1] & 255) << 8 | buffer[position - 2] - 128 & 255;
        if (u > Short.MAX_VALUE) {
            u -= 65536;
        }

        return u;
    }

    public int readIntMixed() {
        this.position += 4;
        // With bytes b0 b1 b2 b3 in stream order, the value is b2 b3 b0 b1 from high to low.
        return (this.buffer[this.position - 2] & 255) << 24 | (this.buffer[this.position - 1] & 255) << 16 | (this.buffer[this.position - 4] & 255) << 8 | (this.buffer[this.position - 3] & 255);
    }

    public int readIntMixed2() {
        this.position += 4;
        // Here the byte order is b1 b0 b3 b2 from high to low.
        return (this.buffer[this.position - 3] & 255) << 24 | (this.buffer[this.position - 4] & 255) << 16 | (this.buffer[this.position - 1] & 255) << 8 | (this.buffer[this.position - 2] & 255);
    }

    public void writeBytesReverse(int offset, byte[] src, int length) {
        // Writes src from its last byte to its first, adding 128 to each.
        for (int i = offset + length - 1; i >= offset; i--) {
            buffer[position++] = (byte) (src[i] + 128);
        }
    }

    public void readBytesReverse(int length, int offset, byte[] dst) {
        // Fills dst from its last slot backwards, taking the bytes as stored.
        for (int i = offset + length - 1; i >= offset; i--) {
            dst[i] = buffer[position++];
        }
    }

}
