/*
 * Round-trips each PacketBuffer encoding through one buffer, reads bit fields across byte
 * boundaries and patches a byte, then checks ISAAC-keyed opcodes and an RSA-sealed login block
 * against a peer that holds the same seeds and a fixed test key.
 */
package unnamed;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class PacketBufferTest {

    @Test
    public void writesAndReadsBackEachEncoding() {
        PacketBuffer buf = new PacketBuffer(new byte[100]);
        buf.writeByte(-2);
        buf.writeShort(-3);
        buf.writeShortLE(0x1234);
        buf.writeShortLEPlain(-9);
        buf.writeMedium(0x123456);
        buf.writeInt(-5);
        buf.writeIntLE(0x01020304);
        buf.writeLong(-6L);
        buf.writeByteNeg(7);
        buf.writeByteSub(8);
        buf.writeShortAdd(0x1234);
        buf.writeShortLEAdd(0x5678);
        buf.writeShortLEAdd(-4);
        buf.writeStringLn("hello");
        buf.writeStringLn("line");
        buf.writeBytes("name\0".getBytes(), 5, 0);
        buf.writeBytesReverse(0, new byte[]{1, 2, 3}, 3);
        // Raw bytes for the remaining readers: 133, 5 and 8 for the byte transforms, two groups of
        // 1,2,3,4 for the mixed int orders, then the smart values 100, 0x80 200, 70 and 0xC0 1.
        buf.writeBytes(new byte[]{(byte) 133, 5, 8, 1, 2, 3, 4, 1, 2, 3, 4, 100, (byte) 0x80, (byte) 200, 70, (byte) 0xC0, 1}, 17, 0);

        buf.position = 0;
        assertEquals(-2, buf.readByte());
        assertEquals(-3, buf.readShort());
        assertEquals(0x1234, buf.readShortLEUnsigned());
        assertEquals(-9, buf.readShortLESigned());
        assertEquals(0x123456, buf.readMedium());
        assertEquals(-5, buf.readInt());
        // The little-endian write stored 04 03 02 01, so a big-endian read yields 0x04030201.
        assertEquals(0x04030201, buf.readInt());
        assertEquals(-6L, buf.readLong());
        assertEquals(7, buf.readByteNeg());
        assertEquals(8, buf.readByteSub());
        assertEquals(0x1234, buf.readShortAdd());
        assertEquals(0x5678, buf.readShortLEAdd());
        assertEquals(-4, buf.readShortLEAddSigned());
        assertEquals("hello", buf.readLine());
        assertArrayEquals("line".getBytes(), buf.readLineBytes());
        assertEquals("name", buf.readCString());
        byte[] reversed = new byte[3];
        buf.readBytesReverse(3, 0, reversed);
        // The bytes written as 1, 2, 3 are expected back with 128 added to each.
        assertArrayEquals(new byte[]{(byte) 129, (byte) 130, (byte) 131}, reversed);
        // 133 - 128 = 5; the next byte, 5, negated is -5; and 128 - 8 = 120.
        assertEquals(5, buf.readByteAdd());
        assertEquals(-5, buf.readByteNegated());
        assertEquals(120, buf.readByteSubbed());
        // From bytes 1,2,3,4, one mixed order gives 0x03040102 and the other 0x02010403.
        assertEquals(0x03040102, buf.readIntMixed());
        assertEquals(0x02010403, buf.readIntMixed2());
        // A first byte below 128 is a one-byte smart; 0x80 200 is two bytes, 0x80C8 - 0x8000 =
        // 200. For the signed form, 70 - 64 = 6 and 0xC001 - 0xC000 = 1.
        assertEquals(100, buf.readSmart());
        assertEquals(200, buf.readSmart());
        assertEquals(6, buf.readSignedSmart());
        assertEquals(1, buf.readSignedSmart());
        // 34 bytes of numbers, 6 and 5 for the two lines with their terminators, 5 for the C
        // string, 3 reversed and 17 raw make 70.
        assertEquals(70, buf.position);
    }

    @Test
    public void readsBitFieldsAndPatchesLengths() {
        PacketBuffer buf = new PacketBuffer(new byte[]{(byte) 0b10110011, (byte) 0b01011100, (byte) 0xFF, 9});
        buf.startBitAccess();
        // Bits are read most significant first and across byte boundaries: 3 + 10 + 3 + 6 = 22
        // bits, after which endBitAccess moves on to whole byte 3, whose value is 9.
        assertEquals(0b101, buf.readBits(3));
        assertEquals(0b1001101011, buf.readBits(10));
        assertEquals(0b100, buf.readBits(3));
        assertEquals(0b111111, buf.readBits(6));
        buf.endBitAccess();
        assertEquals(9, buf.readUnsignedByte());

        PacketBuffer packet = PacketBuffer.acquire();
        // acquire hands out a 5000-byte buffer.
        assertEquals(5000, packet.buffer.length);
        packet.writeByte(0);
        packet.writeShort(1);
        packet.writeByte(2);
        // With four bytes written, patchByte(3) is expected to put 3 into byte 0.
        packet.patchByte(3);
        assertEquals(3, packet.buffer[0]);
    }

    @Test
    public void opcodesAreKeyedAndTheLoginBlockIsSealed() {
        int[] seeds = {11, 22, 33, 44};
        PacketBuffer out = PacketBuffer.acquire();
        out.cipher = new IsaacCipher(seeds);
        for (int opcode = 0; opcode < 40; opcode++) {
            out.writeOpcode(opcode);
        }

        IsaacCipher peer = new IsaacCipher(new int[]{11, 22, 33, 44});
        int plain = 0;
        for (int opcode = 0; opcode < 40; opcode++) {
            // Counts the opcodes that went out unchanged; fewer than 5 of 40 shows that keys were
            // applied.
            plain += out.buffer[opcode] == opcode ? 1 : 0;
            // A peer with equal seeds removes each key by subtracting it modulo 256.
            assertEquals(opcode, out.buffer[opcode] - peer.nextKey() & 0xff);
        }
        assertTrue(plain < 5);

        // Fixed Random seeds make the 512-bit primes, and so the test key, the same on every run.
        BigInteger p = BigInteger.probablePrime(512, new Random(1));
        BigInteger q = BigInteger.probablePrime(512, new Random(2));
        BigInteger modulus = p.multiply(q);
        BigInteger exponent = BigInteger.valueOf(65537);
        PacketBuffer login = PacketBuffer.acquire();
        login.writeByte(10);
        for (int seed : seeds) {
            login.writeInt(seed);
        }
        login.encryptRsa(exponent, modulus);
        byte[] sealed = Arrays.copyOfRange(login.buffer, 1, login.position);
        // The first byte holds the sealed block's length.
        assertEquals(sealed.length, login.buffer[0] & 0xff);
        // The private exponent is the inverse of 65537 modulo (p-1)(q-1), and raising the sealed
        // block to it recovers byte 10 and the four seeds.
        BigInteger secret = exponent.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
        PacketBuffer in = new PacketBuffer(new BigInteger(sealed).modPow(secret, modulus).toByteArray());
        assertEquals(10, in.readUnsignedByte());
        for (int seed : seeds) {
            assertEquals(seed, in.readInt());
        }
    }
}
