// Stand-in for the renderer's Model. The model files are art this project does not have: a base
// model is a blank placeholder that knows its id, and its printed form shows what was done to it.
package unnamed;

public class Model {

    public int[][] vertexGroups;
    public int[][] faceGroups;
    private final int id;
    private int frameId = -1;
    private String steps = "";

    private Model(int id) {
        this.id = id;
    }

    public Model(boolean shareColors, boolean shareAlpha, boolean shareVertices, Model base) {
        this.id = base.id;
        this.frameId = base.frameId;
        this.steps = base.steps;
    }

    public static Model forId(int id) {
        return new Model(id);
    }

    public void prepareSkeleton() {
        vertexGroups = new int[0][];
        faceGroups = new int[0][];
    }

    public void applyFrame(int frameId) {
        this.frameId = frameId;
    }

    public void scale(int scaleX, int scaleZ, int scaleY) {
        steps += " scale " + scaleX + "," + scaleY + "," + scaleZ;
    }

    public void rotate90() {
        steps += " rotate90";
    }

    public void rotatePitch(int pitch) {
        steps += " pitch " + pitch;
    }

    public void translate(int x, int y, int z) {
        steps += " at " + x + "," + y + "," + z;
    }

    public void applyLighting(int ambient, int contrast, int lightX, int lightY, int lightZ, boolean flat) {
        steps += " lit " + ambient + "," + contrast;
    }

    @Override
    public String toString() {
        return "model " + id + " frame " + frameId + steps;
    }
}
