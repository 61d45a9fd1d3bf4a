package org.renvano.grid.kernal.processors.mongo.server;

import java.net.InetSocketAddress;

import org.jetbrains.annotations.Nullable;

/**
 * Mongo session.
 */
public interface GridMongoSession {
    /**
     * Gets sessions ID.
     *
     * @return Sessions ID.
     */
    public int id();

    /**
     * Gets remote address.
     *
     * @return Remote address.
     */
    public InetSocketAddress getClientAddress();

    /**
     * Sets last error.
     *
     * @param last Last error.
     */
    public void setLastError(Exception last);

    /**
     * Gets last error.
     *
     * @return Last error.
     */
    @Nullable public Exception getLastError();

    /**
     * Gets previous error.
     *
     * @return Previous error.
     */
    @Nullable public Exception getPreviousError();

    /**
     * Resets error for this session.
     */
    public void resetError();
}
