/* Stand-in for the grid kernel's SQL index description. */
package org.renvano.grid.kernal.processors.cache.query;

import java.util.Collection;

public interface GridCacheSqlIndexMetadata {
    public String name();

    public Collection<String> fields();

    public boolean descending(String field);

    public boolean unique();
}
