/*
 * Wraps Commons Math's ISAAC generator, so equal seeds always yield the same key sequence.
 */
package unnamed;

import org.apache.commons.math3.random.ISAACRandom;

public final class IsaacCipher {

    private final ISAACRandom random;

    public IsaacCipher(int[] seeds) {
        random = new ISAACRandom(seeds);
    }

    public int nextKey() {
        return random.nextInt();
    }
}
