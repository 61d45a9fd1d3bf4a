/*
 * Stand-in for the grid kernel's GGFS processor: the GGFS instances a node runs. The stand-in kernel
 * starts no GGFS, so a node has none.
 */
package org.renvano.grid.kernal.processors.ggfs;

import java.util.Collection;
import java.util.Collections;

/**
 * GGFS processor.
 */
public class GridGgfsProcessor {
    /** @return Contexts of the GGFS instances of the node. */
    public Collection<GridGgfsContext> ggfsContexts() {
        return Collections.emptyList();
    }
}
