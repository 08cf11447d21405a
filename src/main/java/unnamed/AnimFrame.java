/*
 * Plays an animation at a fixed spot. It holds a sequence looked up by id and moves a frame cursor
 * forward by elapsed ticks. toModel then builds a posed, scaled, rotated and lit model for the
 * current frame. advance moves the cursor and toModel reads it, and advance sets looped once
 * playback wraps past the last frame.
 */
package unnamed;

final class AnimFrame extends Renderable {

    public final int offsetX;
    public final int offsetY;
    public final int width;
    public final int height;
    /**
     * Tick after which the effect ends, equal to startTick plus the duration; for example, a start
     * of 500 and a duration of 40 give 540.
     */
    public final int endTick;
    public boolean looped = false;
    private final Sequence sequence;
    private int frameIndex;
    private int frameTime;

    public AnimFrame(int offsetX, int startTick, int dur, int sequenceId, int height, int width, int offsetY) {
        this.sequence = Sequence.sequences[sequenceId];
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.endTick = startTick + dur;
        this.looped = false;
    }

    @Override
    public Model toModel() {
        Model base = sequence.getModel();

        if (base == null) {
            return null;
        } else {
            int frameId = sequence.frameSet.frameIds[frameIndex];
            Model frame = new Model(true, ColorUtil.frameFlag(frameId), false, base);

            // The frame pose is applied only while looped is false, and once advance has wrapped
            // the cursor the model keeps the base pose.
            if (!looped) {
                frame.prepareSkeleton();
                frame.applyFrame(frameId);
                frame.vertexGroups = null;
                frame.faceGroups = null;
            }

            // A factor of 128 means unscaled, so the call is skipped when both factors are 128;
            // the width factor is passed for both horizontal axes.
            if (sequence.widthScale != 128 || sequence.heightScale != 128) {
                frame.scale(sequence.widthScale, sequence.widthScale, sequence.heightScale);
            }

            if (sequence.rotation != 0) {
                // Rotation is applied as quarter turns, and any value other than 90, 180 or 270
                // leaves the model unrotated.
                if (sequence.rotation == 90) {
                    frame.rotate90();
                }

                if (sequence.rotation == 180) {
                    frame.rotate90();
                    frame.rotate90();
                }

                if (sequence.rotation == 270) {
                    frame.rotate90();
                    frame.rotate90();
                    frame.rotate90();
                }
            }

            frame.applyLighting(64 + sequence.ambient, 850 + sequence.contrast, -30, -50, -30, true);
            return frame;
        }
    }

    public void advance(int ticks) {
        frameTime += ticks;

        // Leftover time carries over, and each frame lasts its length plus one tick. With frame
        // lengths of 3, adding 5 ticks from 0 gives 5, then 5 - 4 = 1 on frame 1. Passing the last
        // frame wraps to 0 and sets looped.
        while (frameTime > sequence.frameSet.frameLength(frameIndex)) {
            frameTime -= sequence.frameSet.frameLength(frameIndex) + 1;
            frameIndex++;

            if (frameIndex >= sequence.frameSet.frameCount) {
                frameIndex = 0;
                looped = true;
            }
        }

    }
}
