/* Stand-in for the grid client's exception: no server of the client answers. */
package org.renvano.client;

public class GridClientDisconnectedException extends GridClientException {
    public GridClientDisconnectedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
