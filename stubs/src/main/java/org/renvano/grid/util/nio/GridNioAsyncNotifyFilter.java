/* Stand-in for the grid kernel's filter that hands received messages to the listener in a thread pool (kernel NIO server). */
package org.renvano.grid.util.nio;

import java.util.concurrent.Executor;
import org.renvano.grid.GridException;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.util.typedef.internal.U;

public class GridNioAsyncNotifyFilter extends GridNioFilter {
    private final Executor exec;
    private final GridLogger log;

    public GridNioAsyncNotifyFilter(String gridName, Executor exec, GridLogger log) {
        this.exec = exec;
        this.log = log;
    }

    @Override public void onMessageReceived(final GridNioSession ses, final Object msg) {
        exec.execute(new Runnable() {
            @Override public void run() {
                try {
                    proceedMessageReceived(ses, msg);
                }
                catch (GridException | RuntimeException e) {
                    U.error(log, "Failed to process message: " + ses, e);
                }
            }
        });
    }
}
