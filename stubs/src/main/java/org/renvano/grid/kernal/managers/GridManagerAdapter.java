/* Stand-in for the grid kernel's manager base: a component that hands its work to one or more SPIs. */
package org.renvano.grid.kernal.managers;

import java.util.Map;
import org.renvano.grid.GridException;
import org.renvano.grid.kernal.GridComponent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.spi.GridSpi;

public abstract class GridManagerAdapter<T extends GridSpi> implements GridComponent {
    protected final GridKernalContext ctx;

    protected final GridLogger log;

    private final T[] spis;

    protected GridManagerAdapter(GridKernalContext ctx, T... spis) {
        this.ctx = ctx;
        this.spis = spis;

        log = ctx.log(getClass());
    }

    /** @return First SPI. */
    protected final T getSpi() {
        return spis[0];
    }

    protected final T[] getSpis() {
        return spis;
    }

    protected final void startSpi() throws GridException {
        for (T spi : spis)
            spi.spiStart(ctx.gridName());
    }

    protected final void stopSpi() throws GridException {
        for (T spi : spis)
            spi.spiStop();
    }

    protected final String startInfo() {
        return "Manager started ok: " + getClass().getName();
    }

    protected final String stopInfo() {
        return "Manager stopped ok: " + getClass().getName();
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
        onKernalStart0();
    }

    protected void onKernalStart0() throws GridException {
        // No-op.
    }

    @Override public void onKernalStop(boolean cancel, boolean wait) {
        onKernalStop0(cancel);
    }

    protected void onKernalStop0(boolean cancel) {
        // No-op.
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
