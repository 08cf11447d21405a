/*
 * Holds Node instances; pop takes the first one, or null when empty.
 */
package unnamed;

import java.util.ArrayDeque;

public final class Pool {

    private final ArrayDeque<Node> nodes = new ArrayDeque<>();

    public Node pop() {
        return nodes.pollFirst();
    }
}
