/* Stand-in for the grid kernel's SQL metadata of a cache: value types, key/value classes, fields, indexes. */
package org.renvano.grid.kernal.processors.cache.query;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class GridCacheSqlMetadata implements Serializable {
    private final String cacheName;

    /** Per type: key class, value class. */
    private final LinkedHashMap<String, String[]> classes = new LinkedHashMap<>();

    private final LinkedHashMap<String, LinkedHashMap<String, String>> fields = new LinkedHashMap<>();

    public GridCacheSqlMetadata(@Nullable String cacheName) {
        this.cacheName = cacheName;
    }

    /** Adds a type. */
    public void addType(String type, String keyCls, String valCls, LinkedHashMap<String, String> typeFields) {
        classes.put(type, new String[] {keyCls, valCls});
        fields.put(type, typeFields);
    }

    @Nullable public String cacheName() {
        return cacheName;
    }

    public Collection<String> types() {
        return Collections.unmodifiableCollection(classes.keySet());
    }

    @Nullable public String keyClass(String type) {
        String[] c = classes.get(type);

        return c == null ? null : c[0];
    }

    @Nullable public String valueClass(String type) {
        String[] c = classes.get(type);

        return c == null ? null : c[1];
    }

    /** @return Field names and their Java class names. */
    @Nullable public Map<String, String> fields(String type) {
        return fields.get(type);
    }

    /** @return Indexes of the type (the stand-in's query tables have none). */
    public Collection<GridCacheSqlIndexMetadata> indexes(String type) {
        return Collections.emptyList();
    }
}
