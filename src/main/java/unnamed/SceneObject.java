/*
 * Builds the model for a placed world object whose look may depend on player variables and may
 * animate. toModel works out the current frame from client.loopCycle against a stored start cycle.
 * It then asks the object's definition, or a variant chosen by a varbit or varp value, for a model
 * with this placement, size, rotation, shade and frame. The variant data is taken from the
 * definition at construction, and the static client must be set before an animated object is
 * built.
 */
package unnamed;

final class SceneObject extends Renderable {

    private int frameIndex;
    private final int[] childIds;
    private final int varbitIndex;
    private final int varpIndex;
    private final int sizeX;
    private final int sizeY;
    private final int rotation;
    private final int shade;
    private FrameSet sequence;
    private int startTick;
    public static client client;
    private final int objectId;
    private final int offsetX;
    private final int offsetY;

    @Override
    public Model toModel() {
        int frameId = -1;
        if (sequence != null) {
            int elapsed = client.loopCycle - startTick;
            // For a looping sequence, a gap longer than 100 cycles is cut to 100, which keeps the
            // frame walk below short.
            if (elapsed > 100 && sequence.loopOffset > 0) {
                elapsed = 100;
            }

            // Here each frame lasts exactly its length. Past the last frame, the index steps back
            // loopOffset frames, and if that leaves the range the animation stops. Example:
            // lengths 5, 5, 5 with loopOffset 2 and 17 elapsed give 12 on frame 1, 7 on frame 2,
            // then 2 on frame 3, which steps back to frame 1.
            while (elapsed > sequence.frameLength(frameIndex)) {
                elapsed -= sequence.frameLength(frameIndex);
                frameIndex++;
                if (frameIndex < sequence.frameCount) {
                    continue;
                }

                frameIndex -= sequence.loopOffset;
                if (frameIndex < 0 || frameIndex >= sequence.frameCount) {
                    sequence = null;
                    break;
                }
            }

            // Rebases the start so the leftover time counts toward the current frame on the next
            // call.
            startTick = client.loopCycle - elapsed;
            if (sequence != null) {
                frameId = sequence.frameIds[frameIndex];
            }
        }

        LocDef def;
        if (childIds != null) {
            def = selectModelDef();
        } else {
            def = LocDef.forId(objectId);
        }

        if (def == null) {
            return null;
        } else {
            // frameId is -1 when there is no animation or the animation has stopped.
            return def.getModel(offsetX, offsetY, sizeX, sizeY, rotation, this.shade, frameId);
        }
    }

    // Picks the definition variant selected by the current varbit or varp value.
    private LocDef selectModelDef() {
        int index = -1;
        if (this.varbitIndex != -1) {
            VarBit varbit = VarBit.varbits[this.varbitIndex];
            int varpIdx = varbit.varpIndex;
            int lowBit = varbit.lowBit;
            int highBit = varbit.highBit;
            int mask = client.bitMasks[highBit - lowBit];
            // Takes bits lowBit..highBit of the varp, masked with client.bitMasks at the bit span.
            index = client.varps[varpIdx] >> lowBit & mask;
        } else if (varpIndex != -1) {
            index = client.varps[varpIndex];
        }

        // An out-of-range index or a -1 entry gives null, and toModel then returns no model.
        if (index >= 0 && index < this.childIds.length && this.childIds[index] != -1) {
            return LocDef.forId(this.childIds[index]);
        }

        return null;
    }

    public SceneObject(int objectId, int offsetY, int offsetX, int sizeY, int rotation, int sizeX, int shade, int sequence, boolean randomStart) {
        this.objectId = objectId;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.rotation = rotation;
        this.shade = shade;
        if (sequence != -1) {
            this.sequence = FrameSet.frameSets[sequence];
            this.frameIndex = 0;
            this.startTick = client.loopCycle;
            // With randomStart, a sequence whose loopOffset is not -1 starts at a random frame and
            // at a random point inside it, so copies placed together do not animate in step.
            if (randomStart && this.sequence.loopOffset != -1) {
                this.frameIndex = (int) (Math.random() * this.sequence.frameCount);
                this.startTick -= (int) (Math.random() * this.sequence.frameLength(this.frameIndex));
            }
        }

        LocDef def = LocDef.forId(this.objectId);
        this.varbitIndex = def.varbitId;
        this.varpIndex = def.varpId;
        this.childIds = def.childIds;
    }
}
