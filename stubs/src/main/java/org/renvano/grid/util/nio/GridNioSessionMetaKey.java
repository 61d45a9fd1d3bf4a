/* Stand-in for the grid kernel's NIO session meta key generator (kernel NIO server). */
package org.renvano.grid.util.nio;

import java.util.concurrent.atomic.AtomicInteger;

public class GridNioSessionMetaKey {
    private static final AtomicInteger NEXT = new AtomicInteger();

    public static int nextUniqueKey() { return NEXT.getAndIncrement(); }
}
