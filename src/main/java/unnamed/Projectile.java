/*
 * Flies an animated model along a ballistic path from a start point toward a target. launch works
 * out the per-tick horizontal velocity over the remaining ticks, a first vertical speed from the
 * angle, and the constant vertical acceleration that lands on the target height. launch can be
 * called again to retarget. advance moves the position, updates yaw and pitch from the velocity
 * and steps the animation, and toModel builds the posed, scaled, pitched and lit model.
 */
package unnamed;

final class Projectile extends Renderable {

    public final int startTick;
    public final int lifetime;
    private double velX;
    private double velY;
    private double speed;
    private double velZ;
    private double accel;
    private boolean launched = false;
    private final int startX;
    private final int startY;
    private final int startZ;
    public final int targetId;
    public double posX;
    public double posY;
    public double posZ;
    private final int angle;
    private final int speedFactor;
    public final int endTick;
    private final Sequence sequence;
    private int frameIndex;
    private int frameTime;
    public int yaw;
    private int pitch;
    public final int lifeCycle;

    public void launch(int cycle, int targetY, int targetZ, int targetX) {
        // Before the first advance, the start point is pushed speedFactor units along the line to
        // the target. For example, start (0,0), target (300,400) and speedFactor 50 give (30,40).
        if (!launched) {
            double dx = targetX - startX;
            double dy = targetY - startY;
            double dist = Math.sqrt(dx * dx + dy * dy);
            posX = startX + dx * speedFactor / dist;
            posY = startY + dy * speedFactor / dist;
            posZ = startZ;
        }

        // Ticks left until arrival; the velocity is set so the remaining gap closes in that many
        // ticks.
        double frames = lifetime + 1 - cycle;
        velX = (targetX - posX) / frames;
        velY = (targetY - posY) / frames;
        speed = Math.sqrt(velX * velX + velY * velY);
        if (!launched) {
            // The first vertical speed is set only before launch: horizontal speed times the
            // tangent of the angle, at pi/128 radians per angle unit, then negated.
            velZ = -speed * Math.tan(angle * 0.02454369);
        }

        // Solves posZ + velZ*t + accel*t*t/2 = targetZ at t = frames; for example, posZ 0, targetZ
        // 0, velZ -10 and frames 10 give accel 2.
        accel = 2.0 * (targetZ - posZ - velZ * frames) / (frames * frames);
    }

    @Override
    public Model toModel() {
        Model model = sequence.getModel();
        if (model == null) {
            return null;
        } else {
            int frameId = -1;
            // Without a frame set, frameId stays -1 and the model is used unposed.
            if (sequence.frameSet != null) {
                frameId = sequence.frameSet.frameIds[frameIndex];
            }

            Model copy = new Model(true, ColorUtil.frameFlag(frameId), false, model);
            if (frameId != -1) {
                copy.prepareSkeleton();
                copy.applyFrame(frameId);
                copy.vertexGroups = null;
                copy.faceGroups = null;
            }

            if (sequence.widthScale != 128 || sequence.heightScale != 128) {
                copy.scale(sequence.widthScale, sequence.widthScale, sequence.heightScale);
            }

            copy.rotatePitch(pitch);
            copy.applyLighting(64 + sequence.ambient, 850 + sequence.contrast, -30, -50, -30, true);
            return copy;
        }
    }

    public Projectile(int angle, int targetId, int startTick, int lifetime, int speedFactor, int lifeCycle, int startZ, int startY, int startX, int endTick, int sequence) {
        this.sequence = Sequence.sequences[sequence];
        this.lifeCycle = lifeCycle;
        this.startX = startX;
        this.startY = startY;
        this.startZ = startZ;
        this.startTick = startTick;
        this.lifetime = lifetime;
        this.angle = angle;
        this.speedFactor = speedFactor;
        this.endTick = endTick;
        this.targetId = targetId;
        this.launched = false;
    }

    public void advance(int ticks) {
        // Setting launched makes later launch calls keep the current position and vertical speed.
        launched = true;
        posX += velX * ticks;
        posY += velY * ticks;
        // Constant-acceleration update that gives the same result for any tick count.
        posZ += velZ * ticks + 0.5 * accel * ticks * ticks;
        velZ += accel * ticks;
        // 325.949 is 2048 / 2pi, turning radians into a 2048-step circle. Yaw adds half a turn,
        // and both angles wrap with & 2047.
        yaw = (int) (Math.atan2(velX, velY) * 325.949) + 1024 & 2047;
        pitch = (int) (Math.atan2(velZ, speed) * 325.949) & 2047;
        if (sequence.frameSet != null) {
            frameTime += ticks;

            // Each frame lasts its length plus one tick, and playback repeats from frame 0 with no
            // end flag.
            while (frameTime > sequence.frameSet.frameLength(frameIndex)) {
                frameTime -= sequence.frameSet.frameLength(frameIndex) + 1;
                frameIndex++;

                if (frameIndex >= sequence.frameSet.frameCount) {
                    frameIndex = 0;
                }
            }
        }

    }
}
