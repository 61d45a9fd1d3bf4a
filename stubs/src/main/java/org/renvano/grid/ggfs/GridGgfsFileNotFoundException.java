/*
 * Stand-in for the grid kernel's GGFS exception GridGgfsFileNotFoundException.
 */
package org.renvano.grid.ggfs;

import org.renvano.grid.GridException;

/**
 * GridGgfsFileNotFoundException.
 */
public class GridGgfsFileNotFoundException extends GridException {
    public GridGgfsFileNotFoundException(String msg) {
        super(msg);
    }
}
