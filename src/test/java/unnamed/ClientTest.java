/*
 * Plays a scripted server session on a loopback port against a loaded client, then checks the
 * resulting varp, object, graphic, projectile and mob, plus one printed status line.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Arrays;
import org.junit.Test;

public class ClientTest {

    @Test(timeout = 20000)
    public void playsASessionIntoMobsObjectsGraphicsAndProjectiles() throws Exception {
        client game = Configs.client();
        ServerSocket server = new ServerSocket(0);
        Thread peer = new Thread(() -> {
            try (server) {
                // Fields follow handlePacket's read order; in the two opcode 4 lines, the prefixes
                // 8, 2, 3, 1, 13, 13 match the bit widths it reads.
                GameServer.serve(server, Arrays.asList(
                        "0 s:1 i:4",
                        "1 s:1 s:3 s:2 b:1 b:1 b:1 b:5 s:-1 b:0",
                        "2 s:5 s:900 s:0 s:6 s:7 s:8",
                        "3 b:16 s:3 s:1 s:900 b:64 s:0 s:100 s:0 s:0 s:0 s:0 s:1280 s:300 s:0",
                        "4 8:7 2:0 3:0 1:1 13:50 13:60",
                        "4 8:7 2:1 3:4 1:0 13:0 13:0",
                        "5 b:7 s:1",
                        "6 b:7 b:1 b:12",
                        "wait 3"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        peer.start();
        // run returns once the server side closes and the read sees end of stream.
        game.connect("localhost", server.getLocalPort());
        String printed = Configs.printed(() -> {
            game.run();
            return null;
        });

        assertEquals(4, game.varps[1]);
        // 320 and 448 are tile centres, 2*128+64 and 3*128+64, and lit 69 is 64 plus the shade
        // byte 5.
        assertEquals("model 203 frame -1 rotate90 at 320,0,448 lit 69,850", game.objects.get(0).toModel().toString());
        AnimFrame graphic = game.graphics.get(0);
        assertEquals(Arrays.asList(5, 6, 7, 8), Arrays.asList(graphic.offsetX, graphic.height, graphic.width, graphic.offsetY));
        Projectile projectile = game.projectiles.get(0);
        assertEquals(3, projectile.targetId);
        // Offsets 1 and 900 were both added to the same loopCycle.
        assertEquals(899, projectile.lifetime - projectile.startTick);
        Mobile mob = game.mobs[7];
        // A teleport to 50,60 followed by a walking step in direction 4 moves the tile to 51,60,
        // while worldX stays at the teleport tile, 50*128+64.
        assertEquals(51, mob.pathX[0]);
        assertEquals(1, mob.pathLength);
        assertEquals(50 * 128 + 64, mob.worldX);
        assertEquals(1, mob.animation);
        assertTrue(printed, printed.contains(" mob 7 tile 51,60 queue 1 world 6464,7744 anim 1 hits 1:12\n"));
    }
}
