/* Stand-in for the grid kernel's resource processor: injects grid resources into user objects (the stand-in has no injectable resources, so objects stay as they are) (kernel API). */
package org.renvano.grid.kernal.processors.resource;

import org.renvano.grid.GridException;

public class GridResourceProcessor {
    public void injectGeneric(Object obj) throws GridException {
        // No resource annotations are served by the stand-in kernel.
    }
}
