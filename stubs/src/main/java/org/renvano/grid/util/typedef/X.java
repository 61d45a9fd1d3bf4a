/* Stand-in: the newer name of the grid kernel's exception and console utilities (typedef.X). */
package org.renvano.grid.util.typedef;

import org.jetbrains.annotations.Nullable;

public class X extends org.renvano.grid.typedef.X {
    private X() {
        // No-op.
    }

    /** @return {@code True} if the throwable or one of its causes is of one of the given classes. */
    public static boolean hasCause(@Nullable Throwable t, @Nullable Class<? extends Throwable>... cls) {
        return org.renvano.grid.typedef.X.hasCause(t, cls);
    }
}
