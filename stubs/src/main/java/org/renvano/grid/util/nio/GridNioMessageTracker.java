/* Stand-in for the grid kernel's message tracker: pauses reading a session while too many of its messages are in work (kernel NIO server). */
package org.renvano.grid.util.nio;

import java.util.concurrent.atomic.AtomicInteger;

public class GridNioMessageTracker implements Runnable {
    private final GridNioSession ses;
    private final int limit;
    private final AtomicInteger cnt = new AtomicInteger();

    public GridNioMessageTracker(GridNioSession ses, int limit) {
        this.ses = ses;
        this.limit = limit;
    }

    public void onMessageReceived() {
        if (cnt.incrementAndGet() >= limit)
            ses.pauseReads(true);
    }

    /** Called when a message is processed. */
    @Override public void run() {
        if (cnt.decrementAndGet() < limit)
            ses.pauseReads(false);
    }
}
