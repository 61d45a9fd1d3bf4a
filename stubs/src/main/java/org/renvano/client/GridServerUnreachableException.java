/* Stand-in for the grid client's exception: a server cannot be reached. */
package org.renvano.client;

public class GridServerUnreachableException extends GridClientException {
    public GridServerUnreachableException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
