/* Stand-in for the SuperAwesome SDK's SAUtils: a random number helper (only what the provider calls). */
package tv.superawesome.lib.sautils;

import java.util.Random;

public final class SAUtils {

    private static final Random random = new Random();

    private SAUtils() {
    }

    /** A random number from min to max, both included. */
    public static int randomNumberBetween(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
