/* Stand-in for the grid client's checked exception. */
package org.renvano.client;

/**
 * Holds a message and an optional cause; the cause-only form reuses the cause's message.
 */
public class GridClientException extends Exception {
    public GridClientException(String msg) {
        super(msg);
    }

    public GridClientException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public GridClientException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
