/* Stand-in for the grid kernel's exception and console utilities (util.typedef.X is the newer name). */
package org.renvano.grid.typedef;

import org.jetbrains.annotations.Nullable;

public class X {
    protected X() {
        // No-op.
    }

    /** Prints objects to standard out. */
    public static void println(@Nullable Object... objs) {
        StringBuilder sb = new StringBuilder();

        if (objs != null)
            for (Object o : objs)
                sb.append(o);

        System.out.println(sb);
    }

    /** @return {@code True} if the throwable or one of its causes is of one of the given classes. */
    public static boolean hasCause(@Nullable Throwable t, @Nullable Class<?>... cls) {
        return cause(t, cls) != null;
    }

    /** @return The throwable or cause that is of one of the given classes, or {@code null}. */
    @Nullable public static <T extends Throwable> T cause(@Nullable Throwable t,
        @Nullable Class<?>... cls) {
        if (t == null || cls == null)
            return null;

        for (Throwable th = t; th != null; th = th.getCause() == th ? null : th.getCause())
            for (Class<?> c : cls)
                if (c.isAssignableFrom(th.getClass()))
                    return (T)th;

        return null;
    }
}
