/* Stand-in: the newer name of the grid kernel's exception and console utilities (typedef.X). */
package org.renvano.grid.util.typedef;

import org.jetbrains.annotations.Nullable;

public class X extends org.renvano.grid.typedef.X {
    private X() {
        // No-op.
    }

    /** @return {@code True} if the throwable or one of its causes is of one of the given classes. */
    public static boolean hasCause(@Nullable Throwable t, @Nullable Class<?>... cls) {
        return org.renvano.grid.typedef.X.hasCause(t, cls);
    }

    /** @return The throwable or cause that is of the given class, or {@code null}. */
    @Nullable public static <T extends Throwable> T cause(@Nullable Throwable t, Class<T> cls) {
        return org.renvano.grid.typedef.X.cause(t, cls);
    }
}
