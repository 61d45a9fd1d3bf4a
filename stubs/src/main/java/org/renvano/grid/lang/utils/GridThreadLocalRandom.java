/*
 * Stand-in for the grid kernel's GridThreadLocalRandom (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.lang.utils;

import java.util.concurrent.ThreadLocalRandom;

/** Random number generator local to the thread. */
public final class GridThreadLocalRandom {
    private GridThreadLocalRandom() {
    }

    public static ThreadLocalRandom current() {
        return ThreadLocalRandom.current();
    }
}
