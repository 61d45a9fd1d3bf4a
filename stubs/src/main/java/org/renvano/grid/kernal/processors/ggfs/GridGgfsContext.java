/*
 * Stand-in for the grid kernel's context of one GGFS instance: the instance and its server.
 */
package org.renvano.grid.kernal.processors.ggfs;

/**
 * GGFS context.
 */
public interface GridGgfsContext {
    /** @return GGFS instance. */
    public GridGgfsEx ggfs();

    /** @return GGFS server. */
    public GridGgfsServerManager server();
}
