/*
 * Stand-in for the grid client: calls a node's loopback port (one connection a call, Java serialization), keeps
 * the topology it last read, refreshes it every ping interval and tells the topology listeners what changed.
 */
package org.renvano.client.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import org.renvano.client.GridClient;
import org.renvano.client.GridClientClosedException;
import org.renvano.client.GridClientCompute;
import org.renvano.client.GridClientConfiguration;
import org.renvano.client.GridClientDisconnectedException;
import org.renvano.client.GridClientException;
import org.renvano.client.GridClientFuture;
import org.renvano.client.GridClientNode;
import org.renvano.client.GridClientTopologyListener;
import org.renvano.client.GridServerUnreachableException;
import org.renvano.client.impl.connection.GridClientConnectionResetException;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps one client id and configuration: the constructor reads the topology once, throwing
 * GridServerUnreachableException if no server answers, then starts a daemon thread that re-reads
 * it every ping interval until close. Each call tries the configured servers in order, sets the
 * connected flag, keeps the latest session token and turns a node's error reply into a
 * GridClientException. Every nodes() call re-reads the topology, so it can fire listeners, and
 * then filters by the view's node ids. executeAsync runs its call on a cached daemon pool with a
 * timeout of 0, which Java sockets treat as no timeout, and completes a GridClientFutureAdapter.
 */
public class GridClientImpl implements GridClient {
    private final UUID id;

    private final GridClientConfiguration cfg;

    private final Collection<GridClientTopologyListener> lsnrs = new CopyOnWriteArrayList<>();

    private final ExecutorService exec;

    /** Topology last read. */
    private volatile Map<UUID, GridClientNode> top = new LinkedHashMap<>();

    private volatile boolean connected;

    private volatile boolean closed;

    /** Secure session token the node issued last. */
    private volatile byte[] sesTok;

    private final Thread pinger;

    public GridClientImpl(UUID id, GridClientConfiguration cfg) throws GridClientException {
        this.id = id;
        this.cfg = cfg;

        ThreadFactory daemons = new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "grid-client-" + GridClientImpl.this.id.toString().substring(0, 8));

                t.setDaemon(true);

                return t;
            }
        };

        exec = Executors.newCachedThreadPool(daemons);

        try {
            refreshTopology();
        }
        catch (GridClientException e) {
            exec.shutdownNow();

            throw new GridServerUnreachableException("Failed to connect to any of the servers in list: " +
                cfg.getServers(), e);
        }

        pinger = daemons.newThread(new Runnable() {
            @Override public void run() {
                while (!closed) {
                    try {
                        Thread.sleep(GridClientImpl.this.cfg.getPingInterval());

                        refreshTopology();
                    }
                    catch (InterruptedException ignored) {
                        return;
                    }
                    catch (GridClientException ignored) {
                        // connected is false now; the next ping tries again.
                    }
                }
            }
        });

        pinger.start();
    }

    @Override public UUID id() {
        return id;
    }

    @Override public GridClientCompute compute() {
        return new Compute(null);
    }

    @Override public boolean connected() {
        return connected && !closed;
    }

    @Override public void addTopologyListener(GridClientTopologyListener lsnr) {
        lsnrs.add(lsnr);
    }

    @Override public void removeTopologyListener(GridClientTopologyListener lsnr) {
        lsnrs.remove(lsnr);
    }

    @Override public void close() {
        closed = true;

        pinger.interrupt();

        exec.shutdownNow();
    }

    /** Reads the topology and tells the listeners about nodes that came or left. */
    private Collection<GridClientNode> refreshTopology() throws GridClientException {
        GridClientMessage req = new GridClientMessage();

        req.cmd = GridClientMessage.TOPOLOGY;

        Collection<GridClientNode> nodes = (Collection<GridClientNode>)call(req, (int)cfg.getPingTimeout());

        Map<UUID, GridClientNode> old = top;
        Map<UUID, GridClientNode> fresh = new LinkedHashMap<>();

        for (GridClientNode n : nodes)
            fresh.put(n.nodeId(), n);

        top = fresh;

        for (GridClientNode n : fresh.values())
            if (!old.containsKey(n.nodeId()))
                for (GridClientTopologyListener l : lsnrs)
                    l.onNodeAdded(n);

        for (GridClientNode n : old.values())
            if (!fresh.containsKey(n.nodeId()))
                for (GridClientTopologyListener l : lsnrs)
                    l.onNodeRemoved(n);

        return nodes;
    }

    /** Sends a request to the first server that answers; returns its result or throws its failure. */
    private Object call(GridClientMessage req, int readTimeout) throws GridClientException {
        if (closed)
            throw new GridClientClosedException("Client was closed: " + id);

        IOException last = null;

        req.clientId = id;
        req.cred = cfg.getCredentials();
        req.sesTok = sesTok;

        for (String srv : cfg.getServers()) {
            InetSocketAddress addr = address(srv);

            GridClientMessage res;

            try (Socket s = new Socket()) {
                s.connect(addr, readTimeout);

                s.setSoTimeout(readTimeout);

                ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());

                out.writeObject(req);
                out.flush();

                try {
                    res = (GridClientMessage)new ObjectInputStream(s.getInputStream()).readObject();
                }
                catch (IOException | ClassNotFoundException e) {
                    connected = false;

                    throw new GridClientConnectionResetException("Connection reset by the server: " + srv, e);
                }
            }
            catch (IOException e) {
                last = e;

                continue;
            }

            connected = true;

            if (res.sesTok != null)
                sesTok = res.sesTok;

            if (res.err != null)
                throw new GridClientException(res.err.getMessage(), res.err);

            return res.res;
        }

        connected = false;

        throw new GridClientDisconnectedException("No server answers: " + cfg.getServers(), last);
    }

    /** @return Address of "host:port", also in the "name/ip:port" form. */
    private static InetSocketAddress address(String srv) {
        String s = srv.substring(srv.lastIndexOf('/') + 1);

        int idx = s.lastIndexOf(':');

        return new InetSocketAddress(s.substring(0, idx), Integer.parseInt(s.substring(idx + 1)));
    }

    /** Compute facade of some nodes ({@code null} for all). */
    private class Compute implements GridClientCompute {
        private final Collection<UUID> ids;

        private Compute(@Nullable Collection<UUID> ids) {
            this.ids = ids;
        }

        @Override public Collection<GridClientNode> nodes() throws GridClientException {
            Collection<GridClientNode> res = new ArrayList<>();

            for (GridClientNode n : refreshTopology())
                if (ids == null || ids.contains(n.nodeId()))
                    res.add(n);

            return res;
        }

        @Nullable @Override public GridClientNode node(UUID id) throws GridClientException {
            for (GridClientNode n : nodes())
                if (n.nodeId().equals(id))
                    return n;

            return null;
        }

        @Override public GridClientCompute projection(Collection<GridClientNode> nodes) {
            Collection<UUID> c = new ArrayList<>();

            for (GridClientNode n : nodes)
                if (ids == null || ids.contains(n.nodeId()))
                    c.add(n.nodeId());

            return new Compute(c);
        }

        @Override public <R> R execute(String taskName, @Nullable Object taskArg) throws GridClientException {
            return this.<R>executeAsync(taskName, taskArg).get();
        }

        @Override public <R> GridClientFuture<R> executeAsync(String taskName, @Nullable Object taskArg)
            throws GridClientException {
            final GridClientMessage req = new GridClientMessage();

            req.cmd = GridClientMessage.EXECUTE;
            req.taskName = taskName;
            req.arg = taskArg;
            req.nodeIds = ids == null ? null : new ArrayList<>(ids);

            final GridClientFutureAdapter<R> fut = new GridClientFutureAdapter<>();

            if (closed)
                throw new GridClientClosedException("Client was closed: " + id);

            exec.execute(new Runnable() {
                @Override public void run() {
                    try {
                        fut.onDone((R)call(req, 0), null);
                    }
                    catch (GridClientException e) {
                        fut.onDone(null, e);
                    }
                }
            });

            return fut;
        }
    }
}
