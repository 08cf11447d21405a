/*
 * Base state for a moving character: a short queue of recent tiles, four hit-splat slots, and
 * animation and display fields. moveTo and step push tiles onto the head of the queue. moveTo with
 * teleport, or with a far jump, clears the queue and places the character at the tile's world
 * position. Both methods drop an active animation whose frame set has interruptMode 1.
 */
package unnamed;

public class Mobile extends Renderable {

    public final int sentinel = -1;
    /**
     * Tile queue with the newest tile at index 0. pathLength counts the entries behind it and is
     * capped at 9, so the highest index written is 9.
     */
    public final int[] pathX = new int[10];
    public final int[] pathY = new int[10];
    public int targetIndex = -1;
    int moveStep;
    int tickRate = 32;
    int faceTarget = -1;
    public String name;
    public int scale = 200;
    public int level;
    int idleAnim = -1;
    int walkAnim = -1;
    int spawnTick;
    /**
     * Parallel arrays for four hit splats; a slot is free once its expiry cycle is at or before
     * the current cycle.
     */
    final int[] hitValues = new int[4];
    final int[] hitTypes = new int[4];
    final int[] hitExpiry = new int[4];
    int emote = -1;
    int turnSpeed;
    int moveSpeed;
    int interactTarget = -1;
    int emoteTimeout;
    int animDelay;
    int animFrame;
    int hitCycle;
    int pathLength;
    public int animation = -1;
    int deathTick;
    int combatLevel;
    int skill;
    int totalLevel;
    int gender;
    public int priority = -1000;
    public int modelHeight;
    public int renderHeight;
    int visibleDistance = 100;
    int drawOrder;
    int bodyRender;
    int transform;
    /**
     * Footprint in tiles, used to centre world coordinates on the footprint.
     */
    int sizeTiles = 1;
    boolean visible = false;
    int stepCount;
    int pathDelay;
    int faceDirection;
    int spare;
    int chatColor;
    int chatEffect;
    int recalc;
    int updateFlags;
    public int worldX;
    public int worldY;
    int pathTick;
    final boolean[] pathRunning = new boolean[10];
    int spotAnim = -1;
    int animSequence = -1;
    int movementSound = -1;
    int skeleton = -1;

    public final void moveTo(int x, int y, boolean teleport) {
        if (animation != -1 && FrameSet.frameSets[animation].interruptMode == 1) {
            animation = -1;
        }

        if (!teleport) {
            int dx = x - pathX[0];
            int dy = y - pathY[0];
            // Only a tile within 8 of the current head in both axes is queued as a step; anything
            // farther snaps into place like a teleport.
            if (dx >= -8 && dx <= 8 && dy >= -8 && dy <= 8) {
                if (pathLength < 9) {
                    pathLength++;
                }

                // Shifts the entries back one place, dropping the oldest once the queue is full,
                // before the new head is written.
                for (int idx = pathLength; idx > 0; idx--) {
                    pathX[idx] = pathX[idx - 1];
                    pathY[idx] = pathY[idx - 1];
                    pathRunning[idx] = pathRunning[idx - 1];
                }

                pathX[0] = x;
                pathY[0] = y;
                pathRunning[0] = false;
                return;
            }
        }

        pathLength = 0;
        this.stepCount = 0;
        moveStep = 0;
        pathX[0] = x;
        pathY[0] = y;
        // World units are 128 per tile, centred on the footprint; tile 10 with size 1 gives 1280 +
        // 64 = 1344.
        worldX = pathX[0] * 128 + sizeTiles * 64;
        worldY = pathY[0] * 128 + sizeTiles * 64;
    }

    public final void resetPath() {
        pathLength = 0;
        stepCount = 0;
    }

    public final void addHitsplat(int type, int value, int cycle) {
        for (int slot = 0; slot < 4; slot++) {
            // Takes the first slot whose splat has expired and keeps the new hit there for 70
            // cycles; if all four slots are live, the new hit is dropped.
            if (hitExpiry[slot] <= cycle) {
                hitValues[slot] = value;
                hitTypes[slot] = type;
                hitExpiry[slot] = cycle + 70;
                return;
            }
        }

    }

    public final void step(boolean running, int direction) {
        int nextX = pathX[0];
        int nextY = pathY[0];
        // Directions 0 to 7 map to the x,y deltas (-1,+1), (0,+1), (+1,+1), (-1,0), (+1,0),
        // (-1,-1), (0,-1), (+1,-1). Any other value queues the current head tile again.
        if (direction == 0) {
            --nextX;
            ++nextY;
        }

        if (direction == 1) {
            ++nextY;
        }

        if (direction == 2) {
            ++nextX;
            ++nextY;
        }

        if (direction == 3) {
            --nextX;
        }

        if (direction == 4) {
            ++nextX;
        }

        if (direction == 5) {
            --nextX;
            --nextY;
        }

        if (direction == 6) {
            --nextY;
        }

        if (direction == 7) {
            ++nextX;
            --nextY;
        }

        if (animation != -1 && FrameSet.frameSets[animation].interruptMode == 1) {
            animation = -1;
        }

        if (pathLength < 9) {
            ++pathLength;
        }

        for (int idx = pathLength; idx > 0; --idx) {
            pathX[idx] = pathX[idx - 1];
            pathY[idx] = pathY[idx - 1];
            pathRunning[idx] = pathRunning[idx - 1];
        }

        pathX[0] = nextX;
        pathY[0] = nextY;
        // Unlike a queued moveTo, the new head records whether the step was run.
        pathRunning[0] = running;
    }

    public boolean isFrozen() {
        // This base version always reports false.
        return false;
    }

    Mobile() {
    }
}
