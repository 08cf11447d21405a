/*
 * Exercises Mobile movement and hitsplats, projectile flight, spot-animation looping, and scene
 * objects driven by the shared client's varps and loopCycle, each on the definitions that
 * Configs.client loads.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {

    @Test
    public void mobileWalksJumpsStepsAndTakesHits() {
        Configs.client();
        Mobile mob = new Mobile();
        mob.moveTo(50, 50, true);
        // A move without teleport from 50,50 to 55,58 is expected to queue one step, keeping the
        // old tile in pathX[1] and worldX at its centre.
        mob.moveTo(55, 58, false);
        assertEquals(1, mob.pathLength);
        assertEquals(50, mob.pathX[1]);
        assertEquals(50 * 128 + 64, mob.worldX);
        // A move 14 tiles away is expected to jump instead, clearing the queue and moving worldX
        // to 64*128+64.
        mob.moveTo(64, 50, false);
        assertEquals(0, mob.pathLength);
        assertEquals(64 * 128 + 64, mob.worldX);

        // Directions 0-2 step to y+1, 3-4 keep y, and 5-7 step to y-1, with x running -1 to 1
        // across each row.
        int[] stepX = {-1, 0, 1, -1, 1, -1, 0, 1};
        int[] stepY = {1, 1, 1, 0, 0, -1, -1, -1};
        for (int direction = 0; direction < 8; direction++) {
            mob.step(direction == 2, direction);
            assertEquals(stepX[direction], mob.pathX[0] - mob.pathX[1]);
            assertEquals(stepY[direction], mob.pathY[0] - mob.pathY[1]);
            // Only direction 2 is stepped as running.
            assertEquals(direction == 2, mob.pathRunning[0]);
        }
        assertEquals(8, mob.pathLength);
        mob.resetPath();
        assertEquals(0, mob.pathLength);

        mob.animation = 0;
        mob.step(false, 1);
        // A step leaves animation 0 alone, while the move below is expected to reset animation 1
        // to -1.
        assertEquals(0, mob.animation);
        mob.animation = 1;
        mob.moveTo(60, 52, false);
        assertEquals(-1, mob.animation);

        // There are four slots. Five hits at cycle 0 fill them with 1 to 4 and the fifth is
        // dropped; at cycle 69 no slot is free yet, and at 70 slot 0 is reused and expires at 140.
        for (int hit = 1; hit <= 5; hit++) {
            mob.addHitsplat(0, hit, 0);
        }
        assertArrayEquals(new int[]{1, 2, 3, 4}, mob.hitValues);
        mob.addHitsplat(1, 6, 69);
        assertArrayEquals(new int[]{1, 2, 3, 4}, mob.hitValues);
        mob.addHitsplat(1, 7, 70);
        assertArrayEquals(new int[]{7, 2, 3, 4}, mob.hitValues);
        assertEquals(140, mob.hitExpiry[0]);
    }

    @Test
    public void projectileReachesItsTargetByItsLifetime() {
        Configs.client();
        Projectile projectile = new Projectile(16, 0, 0, 10, 64, 0, 100, 0, 0, 0, 0);
        projectile.launch(0, 1280, 300, 0);
        // posY starts at 64, the fifth constructor argument.
        assertEquals(64, projectile.posY, 1e-9);
        // Eleven advances run through cycle 10, the end tick, where the position is expected at
        // the launch target 0, 1280, 300.
        for (int cycle = 0; cycle <= 10; cycle++) {
            projectile.advance(1);
        }

        assertEquals(0, projectile.posX, 1e-9);
        assertEquals(1280, projectile.posY, 1e-9);
        assertEquals(300, projectile.posZ, 1e-9);
        assertEquals(1024, projectile.yaw);
        // Sequence 0 supplies model 100, scales 64 and 256, and lighting 64+10 and 850+20; frame
        // 21 is the second frame of frame set 1.
        assertEquals("model 100 frame 21 scale 64,256,64 pitch 208 lit 74,870", projectile.toModel().toString());
    }

    @Test
    public void spotAnimationLoopsAfterItsLastFrame() {
        Configs.client();
        // It starts at cycle 5 with delay 3, so endTick is 8.
        AnimFrame graphic = new AnimFrame(0, 5, 3, 0, 0, 0, 0);
        assertEquals(8, graphic.endTick);
        // Frame set 1 has two one-cycle frames: two cycles reach frame 21, and two more wrap it,
        // setting looped, after which frame -1 is shown. Rotation 180 appears as two quarter
        // turns.
        graphic.advance(2);
        assertFalse(graphic.looped);
        assertEquals("model 100 frame 21 scale 64,256,64 rotate90 rotate90 lit 74,870", graphic.toModel().toString());
        graphic.advance(2);
        assertTrue(graphic.looped);
        assertEquals("model 100 frame -1 scale 64,256,64 rotate90 rotate90 lit 74,870", graphic.toModel().toString());
    }

    @Test
    public void sceneObjectFollowsVarbitAndLoopsItsFrames() {
        client game = Configs.client();
        // Varp 1 values 4, 0b100011 and 8 are expected to pick children 3, 2 and -1 from loc 1's
        // list {2, 3, -1}, giving models 203, 202 and none.
        game.varps[1] = 1 << 2;
        SceneObject object = new SceneObject(1, 3, 2, 1, 1, 1, 5, 0, false);
        assertEquals("model 203 frame 10 rotate90 at 320,0,448 lit 69,850", object.toModel().toString());
        game.loopCycle += 3;
        assertEquals("model 203 frame 11 rotate90 at 320,0,448 lit 69,850", object.toModel().toString());
        game.loopCycle += 4;
        game.varps[1] = 0b100011;
        assertEquals("model 202 frame 12 rotate90 at 320,0,448 lit 69,850", object.toModel().toString());
        game.varps[1] = 2 << 2;
        assertNull(object.toModel());

        // This object shows frames 20 and 21 of frame set 1, whose loopOffset is -1, and five
        // cycles later it is expected to show frame -1 instead of wrapping.
        SceneObject once = new SceneObject(4, 0, 0, 2, 0, 2, 0, 1, false);
        game.varps[0] = 1;
        assertEquals("model 202 frame 20 at 128,0,128 lit 64,850", once.toModel().toString());
        game.loopCycle += 5;
        assertEquals("model 202 frame -1 at 128,0,128 lit 64,850", once.toModel().toString());
    }
}
