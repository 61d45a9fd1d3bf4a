/* Stand-in for the grid kernel's ThreadLocalRandom8 backport (kernel API). */
package org.renvano.grid.util;

import java.util.concurrent.ThreadLocalRandom;

public class ThreadLocalRandom8 {
    private static final ThreadLocalRandom8 INSTANCE = new ThreadLocalRandom8();

    public static ThreadLocalRandom8 current() { return INSTANCE; }

    public int nextInt(int n) { return ThreadLocalRandom.current().nextInt(n); }
}
