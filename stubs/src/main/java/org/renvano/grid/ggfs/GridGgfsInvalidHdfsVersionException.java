/*
 * Stand-in for the grid kernel's GGFS exception GridGgfsInvalidHdfsVersionException.
 */
package org.renvano.grid.ggfs;

import org.renvano.grid.GridException;

/**
 * GridGgfsInvalidHdfsVersionException.
 */
public class GridGgfsInvalidHdfsVersionException extends GridException {
    public GridGgfsInvalidHdfsVersionException(String msg) {
        super(msg);
    }
}
