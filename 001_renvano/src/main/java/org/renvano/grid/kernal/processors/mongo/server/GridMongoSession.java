package org.renvano.grid.kernal.processors.mongo.server;

import java.net.InetSocketAddress;

import org.jetbrains.annotations.Nullable;

/**
 * Wrapper above a channel or another entity than encapsulates the protocol session.
 */
public interface GridMongoSession {
    /**
     * @return Session id.
     */
    public int id();

    /**
     * @return Client address.
     */
    public InetSocketAddress getClientAddress();

    /**
     * Sets last error for session.
     *
     * @param err Error.
     */
    public void setLastError(Exception err);

    /**
     * @return Last session error.
     */
    @Nullable public Exception getLastError();

    /**
     * @return Previous session error, or {@code null} in case if session has not errors
     *          or this is first error in session.
     */
    @Nullable public Exception getPreviousError();

    /**
     * Resets previous and last errors in session.
     */
    public void resetError();
}
