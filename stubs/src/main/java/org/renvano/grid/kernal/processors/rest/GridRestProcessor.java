/*
 * Stand-in for the grid kernel's client server: on the configured port of the loopback address the node answers
 * GridClient calls (topology, task execution), one call a connection, in plain Java serialization.
 */
package org.renvano.grid.kernal.processors.rest;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import org.renvano.client.GridClientNode;
import org.renvano.client.impl.GridClientMessage;
import org.renvano.client.impl.GridClientNodeImpl;
import org.renvano.client.impl.GridClientNodeMetricsImpl;
import org.renvano.grid.GridException;
import org.renvano.grid.GridProjection;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.GridProcessorAdapter;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.util.GridUtils;
import org.renvano.grid.util.worker.GridWorker;

public class GridRestProcessor extends GridProcessorAdapter {
    private ServerSocket srv;

    private GridWorker acceptor;

    public GridRestProcessor(GridKernalContext ctx) {
        super(ctx);
    }

    /** Binds the port, so that a port in use fails the node's start. */
    @Override public void start() throws GridException {
        int port = ctx.config().getRestTcpPort();

        try {
            srv = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
        catch (IOException e) {
            throw new GridException("Failed to bind client port (is it in use?): 127.0.0.1:" + port, e);
        }
    }

    /** Starts answering once the node has joined. */
    @Override public void onKernalStart() {
        acceptor = new GridWorker(ctx.gridName(), "rest-acceptor", log) {
            @Override protected void body() {
                while (!isCancelled()) {
                    final Socket s;

                    try {
                        s = srv.accept();
                    }
                    catch (IOException e) {
                        if (!isCancelled())
                            GridUtils.error(log, "Failed to accept client connection.", e);

                        return;
                    }

                    ctx.executor().execute(new Runnable() {
                        @Override public void run() {
                            serve(s);
                        }
                    });
                }
            }
        };

        new GridThread(acceptor).start();

        if (log.isInfoEnabled())
            log.info("Client port opened: 127.0.0.1:" + srv.getLocalPort());
    }

    @Override public void stop(boolean cancel) {
        GridUtils.cancel(acceptor);

        GridUtils.closeQuiet(srv);
    }

    private void serve(Socket s) {
        try (Socket s0 = s) {
            GridClientMessage req = (GridClientMessage)new ObjectInputStream(s0.getInputStream()).readObject();

            GridClientMessage res = new GridClientMessage();

            try {
                res.res = handle(req);
            }
            catch (Exception e) {
                res.err = e;
            }

            ObjectOutputStream out = new ObjectOutputStream(s0.getOutputStream());

            try {
                out.writeObject(res);
            }
            catch (IOException e) {
                // Result is not serializable: the client gets the reason instead.
                res.res = null;
                res.err = new GridException("Failed to send task result to client: " + e);

                out = new ObjectOutputStream(s0.getOutputStream());

                out.writeObject(res);
            }

            out.flush();
        }
        catch (IOException | ClassNotFoundException e) {
            GridUtils.error(log, "Failed to process client request.", e);
        }
    }

    private Object handle(GridClientMessage req) throws GridException {
        switch (req.cmd) {
            case GridClientMessage.TOPOLOGY: {
                Collection<GridClientNode> nodes = new ArrayList<>();

                for (GridRichNode n : ctx.grid().nodes()) {
                    int port = n.grid().configuration().getRestTcpPort();

                    nodes.add(new GridClientNodeImpl(n.id(), n.order(), port > 0 ?
                        Collections.singletonList("127.0.0.1:" + port) : Collections.<String>emptyList(),
                        n.attributes(), new GridClientNodeMetricsImpl(n.metrics())));
                }

                return nodes;
            }

            case GridClientMessage.EXECUTE: {
                GridProjection prj = req.nodeIds == null ? ctx.grid() : ctx.grid().forNodeIds(req.nodeIds);

                return prj.compute().execute(req.taskName, req.arg).get();
            }

            default:
                throw new GridException("Unknown client request: " + req.cmd);
        }
    }
}
