/*
 * Runs a text-only game session. It loads definition tables from a config archive, then logs in
 * over a socket with an RSA-sealed block that carries four ISAAC seeds, then loops every 20 ms.
 * Each cycle drains keyed server packets into varps, mobs, scene objects, graphics and
 * projectiles, advances the timed lists against loopCycle, and prints their state. load must come
 * before connect, and connect before run; the loop ends when the server closes the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public final class client {

    /**
     * bitMasks[i] holds i+1 low set bits.
     */
    public static final int[] bitMasks = new int[32];
    // Payload size of each server opcode.
    private static final int[] PACKET_SIZES = {6, 13, 12, 26, 5, 3, 3};
    // The server's public key, that seals the login block.
    static final BigInteger RSA_MODULUS = new BigInteger("136330312618373954130114642106775095141247860882046740665968858552820875781428020189905959495088628029102930729565954507126193906630318003743856924451285026036851846926219489019827312111398422664844403476798934905212561684459770850551139754200989688575492340997297252468316328443024330641636323391398825256289");
    static final BigInteger RSA_EXPONENT = BigInteger.valueOf(65537);
    /**
     * Counts cycles; the tick fields of timed entries are compared against it.
     */
    public int loopCycle;
    public int[] varps;
    /**
     * Indexed by an 8-bit id from packets 4, 5 and 6, so every index from 0 to 255 fits; slots are
     * filled lazily through mob.
     */
    final Mobile[] mobs = new Mobile[256];
    final ArrayList<SceneObject> objects = new ArrayList<>();
    final ArrayList<AnimFrame> graphics = new ArrayList<>();
    final ArrayList<Projectile> projectiles = new ArrayList<>();
    private Socket socket;
    private DataInputStream in;
    private IsaacCipher cipher;

    static {
        for (int i = 0; i < 32; i++) {
            // Shifting a long avoids overflow at i = 31, where (2L << 31) - 1 is 0xFFFFFFFF and
            // casts to -1; for i = 3 the mask is 15.
            bitMasks[i] = (int) ((2L << i) - 1);
        }
    }

    // client <config archive> [host] [port]
    public static void main(String[] args) throws Exception {
        // args[0] is required; host and port fall back to localhost and 40001.
        client game = new client();
        game.load(new Archive(Files.readAllBytes(Paths.get(args[0]))));
        game.connect(args.length > 1 ? args[1] : "localhost", args.length > 2 ? Integer.parseInt(args[2]) : 40001);
        game.run();
    }

    /**
     * Order matters. Sequence.decode reads FrameSet.frameSets, so FrameSet loads first, and varps
     * is sized from the VarPlayer table, so VarPlayer loads before that line.
     */
    void load(Archive archive) {
        VarPlayer.load(archive);
        VarBit.load(archive);
        FrameSet.load(archive);
        Sequence.load(archive);
        LocDef.load(archive);
        varps = new int[VarPlayer.varps.length];
        // Scene objects reach this client through a static field, and the tests show their models
        // following its varps and loopCycle.
        SceneObject.client = this;
    }

    void connect(String host, int port) throws IOException {
        socket = new Socket(host, port);
        int[] seeds = new int[4];
        PacketBuffer login = PacketBuffer.acquire();
        // The login block is byte 10 followed by the four seeds, sealed with the server's public
        // key. The same seeds key the IsaacCipher, so the server can strip keys off opcodes in
        // step with this side.
        login.writeByte(10);
        for (int i = 0; i < 4; i++) {
            seeds[i] = (int) (Math.random() * 99999999D);
            login.writeInt(seeds[i]);
        }

        login.encryptRsa(RSA_EXPONENT, RSA_MODULUS);
        socket.getOutputStream().write(login.buffer, 0, login.position);
        cipher = new IsaacCipher(seeds);
        in = new DataInputStream(socket.getInputStream());
    }

    void run() throws Exception {
        // The loop ends only when cycle reports the stream closed.
        while (cycle()) {
            Thread.sleep(20);
        }

        socket.close();
    }

    private boolean cycle() throws IOException {
        // Packets are applied before loopCycle advances, so ticks that handlePacket derives from
        // loopCycle count from the cycle before the increment.
        boolean connected = handlePackets();
        loopCycle++;
        // The list is walked backwards, so removing index i never shifts an entry that is still to
        // be visited.
        for (int i = graphics.size() - 1; i >= 0; i--) {
            AnimFrame graphic = graphics.get(i);
            // Once endTick is reached, a graphic advances one frame per cycle and is dropped after
            // its sequence loops.
            if (loopCycle >= graphic.endTick) {
                graphic.advance(1);
                if (graphic.looped) {
                    graphics.remove(i);
                }
            }
        }

        for (int i = projectiles.size() - 1; i >= 0; i--) {
            Projectile projectile = projectiles.get(i);
            // A projectile moves only from startTick onward and is dropped the first cycle after
            // its lifetime tick.
            if (loopCycle > projectile.lifetime) {
                projectiles.remove(i);
            } else if (loopCycle >= projectile.startTick) {
                projectile.advance(1);
            }
        }

        draw();
        return connected;
    }

    private boolean handlePackets() throws IOException {
        while (true) {
            int opcode;
            try {
                // A 1 ms read timeout turns the blocking read into a poll, and a timeout means
                // nothing more is queued this cycle.
                socket.setSoTimeout(1);
                opcode = in.read();
            } catch (SocketTimeoutException e) {
                return true;
            }

            // -1 is the end of the stream, which ends the session.
            if (opcode == -1) {
                return false;
            }

            // Removes the ISAAC key. One key is consumed per opcode, in arrival order, so every
            // later opcode depends on none being skipped. Subtraction binds tighter than &, so
            // this is (byte - key) & 0xff.
            opcode = opcode - cipher.nextKey() & 0xff;
            PacketBuffer buf = new PacketBuffer(new byte[PACKET_SIZES[opcode]]);
            // The payload read blocks with no timeout, so a payload split across TCP segments is
            // still read whole.
            socket.setSoTimeout(0);
            in.readFully(buf.buffer);
            handlePacket(opcode, buf);
        }
    }

    /**
     * Java evaluates arguments left to right, so each chain of reads consumes fields in wire
     * order. The field sizes add up to PACKET_SIZES; for example, opcode 0 is a 2-byte index plus
     * a 4-byte value, 6 bytes.
     */
    private void handlePacket(int opcode, PacketBuffer buf) {
        if (opcode == 0) {
            varps[buf.readUnsignedShort()] = buf.readInt();
        } else if (opcode == 1) {
            objects.add(new SceneObject(buf.readUnsignedShort(), buf.readShort(), buf.readShort(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readByte(), buf.readShort(), buf.readUnsignedByte() == 1));
        } else if (opcode == 2) {
            graphics.add(new AnimFrame(buf.readShort(), loopCycle, buf.readUnsignedShort(), buf.readUnsignedShort(), buf.readShort(), buf.readShort(), buf.readShort()));
        } else if (opcode == 3) {
            // Start and end ticks arrive as offsets from the current cycle; offsets 1 and 900 give
            // a span of 899.
            Projectile projectile = new Projectile(buf.readUnsignedByte(), buf.readUnsignedShort(), loopCycle + buf.readUnsignedShort(), loopCycle + buf.readUnsignedShort(), buf.readUnsignedByte(), buf.readUnsignedShort(), buf.readShort(), buf.readUnsignedShort(), buf.readUnsignedShort(), buf.readUnsignedShort(), buf.readUnsignedShort());
            // The launch is never scheduled earlier than the next cycle.
            projectile.launch(Math.max(projectile.startTick, loopCycle + 1), buf.readUnsignedShort(), buf.readShort(), buf.readUnsignedShort());
            projectiles.add(projectile);
        } else if (opcode == 4) {
            // 8+2+3+1+13+13 = 40 bits, exactly the 5 bytes listed for opcode 4.
            buf.startBitAccess();
            Mobile mob = mob(buf.readBits(8));
            int type = buf.readBits(2);
            int direction = buf.readBits(3);
            boolean teleport = buf.readBits(1) == 1;
            int x = buf.readBits(13);
            int y = buf.readBits(13);
            // Movement type 0 places the mob at x,y, type 3 clears its path, and types 1 and 2
            // take one walking or running step in the given direction.
            if (type == 0) {
                mob.moveTo(x, y, teleport);
            } else if (type == 3) {
                mob.resetPath();
            } else {
                mob.step(type == 2, direction);
            }

            buf.endBitAccess();
        } else if (opcode == 5) {
            mob(buf.readUnsignedByte()).animation = buf.readShort();
        } else if (opcode == 6) {
            mob(buf.readUnsignedByte()).addHitsplat(buf.readUnsignedByte(), buf.readUnsignedByte(), loopCycle);
        }
    }

    /**
     * Creates a Mobile the first time an index is used, so a packet can address any slot without
     * an earlier spawn.
     */
    private Mobile mob(int index) {
        if (mobs[index] == null) {
            mobs[index] = new Mobile();
        }

        return mobs[index];
    }

    private void draw() {
        for (int i = 0; i < mobs.length; i++) {
            Mobile mob = mobs[i];
            if (mob != null) {
                String hits = "";
                for (int slot = 0; slot < 4; slot++) {
                    // Only hitsplats whose expiry is still ahead are printed.
                    if (mob.hitExpiry[slot] > loopCycle) {
                        hits += " " + mob.hitTypes[slot] + ":" + mob.hitValues[slot];
                    }
                }

                System.out.println(loopCycle + " mob " + i + " tile " + mob.pathX[0] + "," + mob.pathY[0] + " queue " + mob.pathLength
                        + " world " + mob.worldX + "," + mob.worldY + " anim " + mob.animation + " hits" + hits);
            }
        }

        for (int i = 0; i < objects.size(); i++) {
            Model model = objects.get(i).toModel();
            if (model != null) {
                System.out.println(loopCycle + " object " + i + " " + model);
            }
        }

        for (int i = 0; i < graphics.size(); i++) {
            // A graphic is printed only once its endTick is reached, the same test cycle uses
            // before advancing it.
            if (loopCycle >= graphics.get(i).endTick) {
                System.out.println(loopCycle + " graphic " + i + " " + graphics.get(i).toModel());
            }
        }

        for (int i = 0; i < projectiles.size(); i++) {
            Projectile projectile = projectiles.get(i);
            if (loopCycle >= projectile.startTick) {
                System.out.println(loopCycle + " projectile " + i + " at " + (int) projectile.posX + "," + (int) projectile.posY + "," + (int) projectile.posZ
                        + " yaw " + projectile.yaw + " " + projectile.toModel());
            }
        }
    }
}
