package unnamed;

public class Renderable {

    // A renderable with no model of its own gives null.
    public Model toModel() {
        // Callers must check the result for null.
        return null;
    }
}
