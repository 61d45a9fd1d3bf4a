/*
 * Stand-in for the grid kernel's GridThreadLocal (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.util;

import org.renvano.grid.lang.GridOutClosure;

/** Thread local whose initial value comes from a factory closure. */
public class GridThreadLocal<T> extends ThreadLocal<T> {
    private final GridOutClosure<T> initVal;

    public GridThreadLocal(GridOutClosure<T> initVal) {
        this.initVal = initVal;
    }

    @Override protected T initialValue() {
        return initVal == null ? null : initVal.apply();
    }
}
