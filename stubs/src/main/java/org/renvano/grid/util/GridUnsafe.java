/*
 * Stand-in for the grid kernel's GridUnsafe (the kernel is not shipped with this project):
 * hands out the JVM's sun.misc.Unsafe instance.
 */
package org.renvano.grid.util;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public final class GridUnsafe {
    private static final Unsafe UNSAFE;

    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");

            f.setAccessible(true);

            UNSAFE = (Unsafe)f.get(null);
        }
        catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private GridUnsafe() {
    }

    public static Unsafe unsafe() {
        return UNSAFE;
    }
}
