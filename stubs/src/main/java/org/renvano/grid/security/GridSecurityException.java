// Stand-in for the grid kernel's security exception: thrown when an operation is not authorized.
package org.renvano.grid.security;

import org.renvano.grid.GridRuntimeException;

/**
 * Security exception.
 */
public class GridSecurityException extends GridRuntimeException {
    /**
     * @param msg Message.
     */
    public GridSecurityException(String msg) {
        super(msg);
    }
}
