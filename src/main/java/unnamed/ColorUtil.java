package unnamed;

final class ColorUtil {

    // True when there is no frame to apply to the copied model.
    public static boolean frameFlag(int frameId) {
        // -1 is the no-frame id that LocDef.getModel also tests.
        return frameId == -1;
    }
}
