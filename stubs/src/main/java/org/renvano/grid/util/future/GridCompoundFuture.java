/* Stand-in for the grid kernel's compound future: done when all added futures are done and it is marked initialized (kernel API). */
package org.renvano.grid.util.future;

import java.util.ArrayList;
import java.util.Collection;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.lang.GridInClosure;

public class GridCompoundFuture<T, R> extends GridFutureAdapter<R> {
    private final Collection<GridFuture<T>> futs = new ArrayList<>();
    private boolean init;

    public GridCompoundFuture() { }

    public GridCompoundFuture(GridKernalContext ctx) { }

    public void add(GridFuture<T> fut) {
        synchronized (futs) {
            futs.add(fut);
        }
        fut.listenAsync(new GridInClosure<GridFuture<T>>() {
            @Override public void apply(GridFuture<T> f) {
                check();
            }
        });
    }

    public void markInitialized() {
        synchronized (futs) {
            init = true;
        }
        check();
    }

    private void check() {
        Collection<GridFuture<T>> all;
        synchronized (futs) {
            if (!init)
                return;
            all = new ArrayList<>(futs);
        }
        for (GridFuture<T> f : all) {
            if (!f.isDone())
                return;
        }
        for (GridFuture<T> f : all) {
            try {
                f.get();
            }
            catch (GridException e) {
                onDone(e);
                return;
            }
        }
        onDone();
    }
}
