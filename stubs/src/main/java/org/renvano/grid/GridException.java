/* Stand-in for the grid kernel's checked exception (the kernel is not in this project). */
package org.renvano.grid;

import org.jetbrains.annotations.Nullable;

public class GridException extends Exception {
    public GridException(String msg) {
        super(msg);
    }

    public GridException(Throwable cause) {
        this(cause.getMessage(), cause);
    }

    public GridException(String msg, @Nullable Throwable cause) {
        super(msg, cause);
    }

    /** @return {@code True} if one of the causes is of the given class. */
    public boolean hasCause(Class<? extends Throwable>... cls) {
        return org.renvano.grid.typedef.X.hasCause(this, cls);
    }
}
