package org.renvano.grid.kernal.processors.license;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.renvano.grid.GridEdition;
import org.renvano.grid.product.GridProductEdition;

/**
 * Registry of the editions that this JVM uses: a subsystem registers its usage when it starts, and the license
 * processors check the disabled subsystems of a license against it. Both edition namings are kept in one registry:
 * {@link GridEdition} values count as the {@link GridProductEdition} of the same subsystem.
 */
public class GridLicenseUseRegistry {
    /** Classes that use each edition. */
    private static final Map<GridProductEdition, Set<Class<?>>> useMap = new ConcurrentHashMap<>();

    /**
     * Ensures singleton.
     */
    private GridLicenseUseRegistry() {
        // No-op.
    }

    /**
     * Registers the usage of an edition by a class.
     *
     * @param ed Edition.
     * @param cls Class that uses it.
     */
    public static void onUsage(GridProductEdition ed, Class<?> cls) {
        Set<Class<?>> c = useMap.get(ed);

        if (c == null) {
            useMap.putIfAbsent(ed, Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>()));

            c = useMap.get(ed);
        }

        c.add(cls);
    }

    /**
     * @param ed Edition.
     * @param cls Class that uses it.
     */
    public static void onUsage(GridEdition ed, Class<?> cls) {
        onUsage(product(ed), cls);
    }

    /**
     * @param ed Edition.
     * @return Classes that use the edition.
     */
    public static Collection<Class<?>> usages(GridProductEdition ed) {
        Set<Class<?>> c = useMap.get(ed);

        return c == null ? Collections.<Class<?>>emptySet() : Collections.unmodifiableSet(c);
    }

    /**
     * @param ed Edition.
     * @return {@code True} if the edition is used.
     */
    public static boolean used(GridProductEdition ed) {
        return !usages(ed).isEmpty();
    }

    /**
     * @param ed Edition.
     * @return {@code True} if the edition is used.
     */
    public static boolean used(GridEdition ed) {
        return used(product(ed));
    }

    /**
     * Clears the registry.
     */
    public static void clear() {
        useMap.clear();
    }

    /**
     * @param ed Edition of the older naming.
     * @return Edition of the same subsystem.
     */
    private static GridProductEdition product(GridEdition ed) {
        switch (ed) {
            case HPC: return GridProductEdition.HPC;
            case DATABASE: return GridProductEdition.DATA_GRID;
            case HDFS: return GridProductEdition.HADOOP;
            case STREAMING: return GridProductEdition.STREAMING;
            case MONGO: return GridProductEdition.MONGO;

            default: throw new IllegalArgumentException("Unknown edition: " + ed);
        }
    }
}
