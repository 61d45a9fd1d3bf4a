/* Stand-in for the grid kernel's reflective toString builder (S names it). */
package org.renvano.grid.util.tostring;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class GridToStringBuilder {
    protected GridToStringBuilder() {
        // No-op.
    }

    /** @return "Cls [field=value, ...]" over the class's own non-static fields, without excluded ones. */
    public static <T> String toString(Class<T> cls, T obj) {
        return toString(cls, obj, new Object[0]);
    }

    /** Same, with extra name/value pairs appended. */
    public static <T> String toString(Class<T> cls, T obj, String name, Object val) {
        return toString(cls, obj, new Object[] {name, val});
    }

    /** @return The object's string followed by its superclass's string. */
    public static <T> String toString(Class<T> cls, T obj, String parent) {
        return toString(cls, obj) + (parent != null ? ", super=" + parent : "");
    }

    public static <T> String toString(Class<T> cls, T obj, String name1, Object val1, String name2, Object val2) {
        return toString(cls, obj, new Object[] {name1, val1, name2, val2});
    }

    public static <T> String toString(Class<T> cls, T obj, String name1, Object val1, String name2, Object val2,
        String name3, Object val3) {
        return toString(cls, obj, new Object[] {name1, val1, name2, val2, name3, val3});
    }

    public static <T> String toString(Class<T> cls, T obj, String name1, Object val1, String name2, Object val2,
        String name3, Object val3, String name4, Object val4) {
        return toString(cls, obj, new Object[] {name1, val1, name2, val2, name3, val3, name4, val4});
    }

    private static <T> String toString(Class<T> cls, T obj, Object[] extra) {
        StringBuilder sb = new StringBuilder(cls.getSimpleName()).append(" [");

        boolean first = true;

        for (Field f : cls.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(GridToStringExclude.class) ||
                f.isSynthetic())
                continue;

            try {
                f.setAccessible(true);

                Object v = f.get(obj);

                sb.append(first ? "" : ", ").append(f.getName()).append('=').append(str(v));

                first = false;
            }
            catch (RuntimeException | IllegalAccessException ignored) {
                // Field not readable: left out.
            }
        }

        for (int i = 0; i + 1 < extra.length; i += 2) {
            sb.append(first ? "" : ", ").append(extra[i]).append('=').append(str(extra[i + 1]));

            first = false;
        }

        return sb.append(']').toString();
    }

    private static String str(Object v) {
        if (v instanceof Object[])
            return Arrays.toString((Object[])v);

        if (v instanceof byte[])
            return "byte[" + ((byte[])v).length + ']';

        if (v instanceof int[])
            return Arrays.toString((int[])v);

        if (v instanceof long[])
            return Arrays.toString((long[])v);

        return String.valueOf(v);
    }
}
