/* Stand-in for the grid kernel's thread factory naming threads after the grid (kernel API). */
package org.renvano.grid.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class GridThreadFactory implements ThreadFactory {
    private final String gridName;
    private final String name;
    private final AtomicInteger idx = new AtomicInteger();

    public GridThreadFactory(String gridName, String name) {
        this.gridName = gridName;
        this.name = name;
    }

    @Override public Thread newThread(Runnable r) {
        return new GridThread(gridName, name + "-" + idx.incrementAndGet(), r);
    }
}
