/* Stand-in for the grid client's exception: the client was closed. */
package org.renvano.client;

public class GridClientClosedException extends GridClientException {
    public GridClientClosedException(String msg) {
        super(msg);
    }
}
