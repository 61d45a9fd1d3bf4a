/* Stand-in for the grid kernel's processor base: the life cycle the kernel calls on each processor. */
package org.renvano.grid.kernal.processors;

import java.util.Map;
import org.renvano.grid.GridException;
import org.renvano.grid.kernal.GridComponent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.logger.GridLogger;

public abstract class GridProcessorAdapter implements GridComponent {
    protected final GridKernalContext ctx;

    protected final GridLogger log;

    protected GridProcessorAdapter(GridKernalContext ctx) {
        this.ctx = ctx;

        log = ctx.log(getClass());
    }

    @Override public void start() throws GridException {
        // No-op.
    }

    public void stop(boolean cancel) throws GridException {
        // No-op.
    }

    @Override public void stop(boolean cancel, boolean wait) throws GridException {
        stop(cancel);
    }

    @Override public void onKernalStart() throws GridException {
        // No-op.
    }

    public void onKernalStop(boolean cancel) {
        // No-op.
    }

    @Override public void onKernalStop(boolean cancel, boolean wait) {
        onKernalStop(cancel);
    }

    @Override public void addAttributes(Map<String, Object> attrs) throws GridException {
        // No-op.
    }

    @Override public void printMemoryStats() {
        // No-op.
    }

    @Override public String toString() {
        return getClass().getSimpleName();
    }
}
