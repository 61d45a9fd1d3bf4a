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

    /** @return The throwable or cause that is of the given class, or {@code null}. */
    @Nullable public static <T extends Throwable> T cause(@Nullable Throwable t, Class<T> cls) {
        Throwable c = cause(t, new Class[] {cls});

        return (T)c;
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

    /** @return System property of the name, else the environment variable, else {@code null}. */
    @Nullable public static String getSystemOrEnv(String name) {
        String v = System.getProperty(name);

        return v != null ? v : System.getenv(name);
    }

    /** @return Time span as {@code HH:MM:SS}, e.g. {@code 01:01:05} for 3665000 ms. */
    public static String timeSpan2HMS(long ms) {
        long s = ms / 1000;

        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
