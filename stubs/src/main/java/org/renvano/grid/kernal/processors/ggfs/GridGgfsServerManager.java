/*
 * Stand-in for the grid kernel's GGFS server: the endpoints that clients of a GGFS connect to.
 */
package org.renvano.grid.kernal.processors.ggfs;

import java.util.Collection;

/**
 * GGFS server.
 */
public interface GridGgfsServerManager {
    /** @return Endpoints. */
    public Collection<Endpoint> endpoints();

    /** One endpoint. */
    public interface Endpoint {
        /** @return Whether it is the management endpoint. */
        public boolean isManagement();

        public String getHost();

        public int getPort();
    }
}
