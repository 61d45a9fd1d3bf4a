/*
 * Stand-in for the grid kernel's client server: on the configured port of the loopback address the node answers
 * GridClient calls (topology, task execution), one call a connection, in plain Java serialization. A node with
 * security authenticates the client, checks its session token and authorizes the tasks it runs.
 */
package org.renvano.grid.kernal.processors.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.renvano.client.GridClientNode;
import org.renvano.client.impl.GridClientMessage;
import org.renvano.client.impl.GridClientNodeImpl;
import org.renvano.client.impl.GridClientNodeMetricsImpl;
import org.renvano.grid.GridException;
import org.renvano.grid.GridProjection;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.managers.securesession.GridSecureSessionManager;
import org.renvano.grid.kernal.managers.security.GridSecurityContext;
import org.renvano.grid.kernal.processors.GridProcessorAdapter;
import org.renvano.grid.security.GridSecurityCredentials;
import org.renvano.grid.security.GridSecurityPermission;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.renvano.grid.spi.authentication.GridAuthenticationContextAdapter;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.util.GridUtils;
import org.renvano.grid.util.worker.GridWorker;
import org.jetbrains.annotations.Nullable;

public class GridRestProcessor extends GridProcessorAdapter {
    private ServerSocket srv;

    private GridWorker acceptor;

    /** Security contexts of the authenticated clients by client ID. */
    private final Map<UUID, GridSecurityContext> clients = new ConcurrentHashMap<>();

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
        // This stub reads one request per connection and then closes the socket, while the
        // kernel's client server keeps a client connection open for many requests.
        try (Socket s0 = s) {
            GridClientMessage req = (GridClientMessage)new ObjectInputStream(s0.getInputStream()).readObject();

            GridClientMessage res = new GridClientMessage();

            try {
                GridSecurityContext secCtx = authenticate(req, res, (InetSocketAddress)s0.getRemoteSocketAddress());

                res.res = handle(req, secCtx);
            }
            catch (Exception e) {
                res.err = e;
            }

            byte[] bytes;

            try {
                bytes = serialize(res);
            }
            catch (IOException e) {
                // Result is not serializable: the client gets the reason instead.
                res.res = null;
                res.err = new GridException("Failed to send task result to client: " + e);

                bytes = serialize(res);
            }

            s0.getOutputStream().write(bytes);
            s0.getOutputStream().flush();
        }
        catch (IOException | ClassNotFoundException e) {
            GridUtils.error(log, "Failed to process client request.", e);
        }
    }

    private static byte[] serialize(GridClientMessage msg) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(msg);
        }

        return bytes.toByteArray();
    }

    /**
     * On a node with security, a client call with a valid session token goes on as the client the token was issued
     * to; else the node authenticates the client by its credentials and issues it a token.
     *
     * @return Client's security context, {@code null} if the node has no security.
     */
    @Nullable private GridSecurityContext authenticate(GridClientMessage req, GridClientMessage res,
        InetSocketAddress addr) throws GridException {
        if (ctx.security() == null)
            return null;

        byte[] subjId = GridUtils.uuidToBytes(req.clientId);

        GridSecureSessionManager ses = ctx.secureSession();

        GridSecurityContext secCtx = clients.get(req.clientId);

        if (ses != null && secCtx != null && req.sesTok != null &&
            (res.sesTok = ses.validate(GridSecuritySubjectType.REMOTE_CLIENT, subjId, req.sesTok, null)) != null)
            return secCtx;

        GridAuthenticationContextAdapter authCtx = new GridAuthenticationContextAdapter();

        authCtx.subjectType(org.renvano.grid.security.GridSecuritySubjectType.REMOTE_CLIENT);
        authCtx.subjectId(req.clientId);
        authCtx.credentials(req.cred instanceof GridSecurityCredentials ? (GridSecurityCredentials)req.cred : null);
        authCtx.address(addr);

        if ((secCtx = ctx.security().authenticate(authCtx)) == null)
            throw new GridException("Authentication failed [clientId=" + req.clientId + ']');

        clients.put(req.clientId, secCtx);

        if (ses != null)
            res.sesTok = ses.validate(GridSecuritySubjectType.REMOTE_CLIENT, subjId, null, null);

        return secCtx;
    }

    private Object handle(GridClientMessage req, @Nullable GridSecurityContext secCtx) throws GridException {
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
                if (secCtx != null)
                    ctx.security().authorize(req.taskName, GridSecurityPermission.TASK_EXECUTE, secCtx);

                GridProjection prj = req.nodeIds == null ? ctx.grid() : ctx.grid().forNodeIds(req.nodeIds);

                return prj.compute().execute(req.taskName, req.arg).get();
            }

            // Only topology and task execution are answered in this stub; the kernel's client
            // server also serves cache and other client commands.
            default:
                throw new GridException("Unknown client request: " + req.cmd);
        }
    }
}
