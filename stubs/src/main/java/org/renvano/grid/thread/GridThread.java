/* Stand-in for the grid kernel's thread: a thread named after its grid and worker. */
package org.renvano.grid.thread;

import java.util.concurrent.atomic.AtomicInteger;
import org.renvano.grid.util.worker.GridWorker;

public class GridThread extends Thread {
    private static final AtomicInteger cntr = new AtomicInteger();

    private final String gridName;

    public GridThread(GridWorker worker) {
        this(worker.gridName(), worker.name(), worker);
    }

    public GridThread(String gridName, String threadName, Runnable r) {
        super(r, threadName + "-#" + cntr.incrementAndGet() + '%' + gridName + '%');

        this.gridName = gridName;
    }

    public String getGridName() {
        return gridName;
    }
}
