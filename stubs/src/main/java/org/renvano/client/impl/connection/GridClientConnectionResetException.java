/* Stand-in for the grid client's exception: the connection broke during a call. */
package org.renvano.client.impl.connection;

import org.renvano.client.GridClientException;

public class GridClientConnectionResetException extends GridClientException {
    public GridClientConnectionResetException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
