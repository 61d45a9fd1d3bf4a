/* Stand-in for the grid client: a connection from another process to a node's loopback port. */
package org.renvano.client;

import java.util.UUID;

public interface GridClient extends AutoCloseable {
    public UUID id();

    public GridClientCompute compute();

    /** @return {@code True} if the last call to the server succeeded. */
    public boolean connected();

    public void addTopologyListener(GridClientTopologyListener lsnr);

    public void removeTopologyListener(GridClientTopologyListener lsnr);

    @Override public void close();
}
