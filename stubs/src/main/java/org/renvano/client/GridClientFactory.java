/* Stand-in for the grid client factory: starts and stops clients by id. */
package org.renvano.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.renvano.client.impl.GridClientImpl;

public class GridClientFactory {
    private static final Map<UUID, GridClientImpl> clients = new ConcurrentHashMap<>();

    private GridClientFactory() {
        // No-op.
    }

    /** Starts a client; it reads the topology from the first configured server that answers. */
    public static GridClient start(GridClientConfiguration cfg) throws GridClientException {
        GridClientImpl c = new GridClientImpl(UUID.randomUUID(), cfg);

        clients.put(c.id(), c);

        return c;
    }

    /** Stops the client with this id. */
    public static void stop(UUID clientId, boolean wait) {
        GridClientImpl c = clients.remove(clientId);

        if (c != null)
            c.close();
    }

    public static void stopAll() {
        for (UUID id : clients.keySet())
            stop(id, false);
    }
}
