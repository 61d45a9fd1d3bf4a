/*
 * Starts nodes from config/secure-node.xml in one JVM behind the test licence and checks their
 * authentication, authorization and secure-session managers, plus a REST client connecting through
 * the node's client port. Each test starts its nodes through the start helper or, for the client
 * port, directly from the configuration, and tearDown stops every client and node before the
 * licence processor is put back. Client subjects for the security manager are built by
 * clientContext with login "client", and clientConfig builds client configurations aimed at one
 * loopback server.
 */
package org.renvano.grid.kernal.managers;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.renvano.client.GridClient;
import org.renvano.client.GridClientConfiguration;
import org.renvano.client.GridClientException;
import org.renvano.client.GridClientFactory;
import org.renvano.grid.GridConfiguration;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFactory;
import org.renvano.grid.compute.GridComputeJob;
import org.renvano.grid.compute.GridComputeJobAdapter;
import org.renvano.grid.compute.GridComputeJobResult;
import org.renvano.grid.compute.GridComputeTaskSplitAdapter;
import org.renvano.grid.kernal.GridKernal;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.GridTestLicence;
import org.renvano.grid.kernal.managers.securesession.GridSecureSessionManager;
import org.renvano.grid.kernal.managers.security.GridSecurityContext;
import org.renvano.grid.kernal.managers.security.GridSecurityManager;
import org.renvano.grid.security.GridSecurityCredentials;
import org.renvano.grid.security.GridSecurityException;
import org.renvano.grid.security.GridSecurityPermission;
import org.renvano.grid.security.GridSecuritySubject;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.renvano.grid.spi.authentication.GridAuthenticationContextAdapter;
import org.renvano.grid.util.GridUtils;

import static org.junit.Assert.*;

/**
 * Authentication, security and secure-session managers of nodes started from config/secure-node.xml.
 */
public class GridSecurityManagersTest {
    @Before public void setUp() {
        // Must run before any node starts, since the licence processor factory is read when a node
        // is created; without it nodes would need a real licence.
        GridTestLicence.install();
    }

    @After public void tearDown() {
        // Clients go down first, while the nodes they are connected to are still up.
        GridClientFactory.stopAll();

        GridFactory.stopAll(true);

        // Restored only after every node is stopped, so later tests in the JVM get the kernel's
        // own licence processor.
        GridTestLicence.uninstall();
    }

    /** Starts a node from the example configuration, joining with these credentials. */
    private static GridKernalContext start(String name, String login, String pwd) throws GridException {
        GridConfiguration cfg = GridFactory.loadConfiguration("config/secure-node.xml");

        // A distinct grid name lets several nodes run in the same JVM and be looked up by name, as
        // testNodeJoin does with "n3".
        cfg.setGridName(name);

        // With a null login the node keeps whatever credentials the configuration file gives it.
        if (login != null)
            cfg.setSecurityCredentials(new GridSecurityCredentials(login, pwd));

        // The cast reaches the kernel context, which exposes the managers under test.
        return ((GridKernal)GridFactory.start(cfg)).context();
    }

    /** A joining node with right credentials is let in and listed, with wrong or no credentials refused. */
    @Test public void testNodeJoin() throws Exception {
        GridKernalContext ctx = start("n1", null, null);

        // n2 joins with the right credentials; its node ID is kept to look up its subject below.
        UUID joined = start("n2", "node", "node-secret").localNodeId();

        // Two refused joins: with password "wrong" the login is "node", and with a null password
        // the login is null too, so no credentials are set at all.
        for (String pwd : new String[] {"wrong", null}) {
            try {
                start("n3", pwd == null ? null : "node", pwd);

                fail("Node joined with password " + pwd);
            }
            catch (GridException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Authentication failed"));
            }

            // A refused join must leave no grid registered under the name.
            assertNull(GridFactory.grid("n3"));
        }

        // Two entries after both refused joins show that failed attempts added no authenticated
        // node.
        assertEquals(2, ctx.security().authenticatedNodes().size());

        GridSecuritySubject subj = ctx.security().authenticatedNode(joined);

        assertEquals("node", subj.login());
        // Fully qualified because the imported GridSecuritySubjectType is the SPI enum of the same
        // simple name.
        assertEquals(org.renvano.grid.security.GridSecuritySubjectType.REMOTE_NODE, subj.type());
    }

    /** A client subject is authenticated by its login and password, through both managers. */
    @Test public void testClientAuthentication() throws Exception {
        GridKernalContext ctx = start("n1", null, null);

        // clientContext returns the security manager's result, so a non-null context means
        // accepted and null means refused.
        assertNotNull(clientContext(ctx.security(), "client-secret"));
        assertNull(clientContext(ctx.security(), "wrong"));

        // The authentication manager takes the subject ID as the bytes of a UUID rather than the
        // UUID itself.
        byte[] id = GridUtils.uuidToBytes(UUID.randomUUID());

        assertTrue(ctx.authentication().authenticate(GridSecuritySubjectType.REMOTE_CLIENT, id,
            new GridSecurityCredentials("client", "client-secret")));
        // The same password under an unknown login is refused.
        assertFalse(ctx.authentication().authenticate(GridSecuritySubjectType.REMOTE_CLIENT, id,
            new GridSecurityCredentials("nobody", "client-secret")));
    }

    /** Operations are authorized by the subject's permissions; what they don't name is refused. */
    @Test public void testAuthorize() throws Exception {
        GridSecurityManager sec = start("n1", null, null).security();

        GridSecurityContext client = clientContext(sec, "client-secret");

        // authorize signals refusal by throwing, so these two calls passing is the check that both
        // permissions are granted.
        sec.authorize("partitioned", GridSecurityPermission.CACHE_READ, client);
        sec.authorize("example-task", GridSecurityPermission.TASK_EXECUTE, client);

        // Each row names a cache or task and a permission the "client" subject lacks: put on a
        // readable cache, read on another cache, and execute on another task.
        for (Object[] op : new Object[][] {
            {"partitioned", GridSecurityPermission.CACHE_PUT},
            {"replicated", GridSecurityPermission.CACHE_READ},
            {"other-task", GridSecurityPermission.TASK_EXECUTE}}) {
            try {
                sec.authorize((String)op[0], (GridSecurityPermission)op[1], client);

                fail("Authorized " + Arrays.toString(op));
            }
            catch (GridSecurityException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Authorization failed"));
            }
        }
    }

    /** A token validates on its next use; a forged one, another subject's or another node's is refused. */
    @Test public void testSecureSession() throws Exception {
        GridSecureSessionManager ses = start("n1", null, null).secureSession();
        GridSecureSessionManager other = start("n2", "node", "node-secret").secureSession();

        byte[] id = GridUtils.uuidToBytes(UUID.randomUUID());

        // With no token given, validate issues a new one for this subject type and ID.
        byte[] tok = ses.validate(GridSecuritySubjectType.REMOTE_CLIENT, id, null, null);

        assertNotNull(tok);
        assertNotNull(ses.validate(GridSecuritySubjectType.REMOTE_CLIENT, id, tok, null));

        byte[] forged = tok.clone();

        // Flipping the lowest bit of the last byte is enough to make the token invalid.
        forged[forged.length - 1] ^= 1;

        assertNull(ses.validate(GridSecuritySubjectType.REMOTE_CLIENT, id, forged, null));
        // The same token is refused under a different subject ID, under a different subject type,
        // and on another node's manager.
        assertNull(ses.validate(GridSecuritySubjectType.REMOTE_CLIENT, GridUtils.uuidToBytes(UUID.randomUUID()),
            tok, null));
        assertNull(ses.validate(GridSecuritySubjectType.REMOTE_NODE, id, tok, null));
        assertNull(other.validate(GridSecuritySubjectType.REMOTE_CLIENT, id, tok, null));
    }

    /** Task with one job that answers "ok". */
    public static class OkTask extends GridComputeTaskSplitAdapter<Void, String> {
        @Override protected Collection<? extends GridComputeJob> split(int gridSize, Void arg) {
            // One job, so reduce always gets a single result.
            return Collections.singleton(new GridComputeJobAdapter() {
                @Override public Object execute() {
                    return "ok";
                }
            });
        }

        @Override public String reduce(List<GridComputeJobResult> results) {
            return results.get(0).getData();
        }
    }

    /** Client port: a client is let in by its credentials, goes on by its session token, runs permitted tasks only. */
    @Test public void testClientPort() throws Exception {
        GridConfiguration cfg = GridFactory.loadConfiguration("config/secure-node.xml");

        // Binding port 0 picks a free port, which is then closed and handed to the node's REST TCP
        // server.
        try (ServerSocket s = new ServerSocket(0)) {
            cfg.setRestTcpPort(s.getLocalPort());
        }

        GridFactory.start(cfg);

        GridClientConfiguration ccfg = clientConfig(cfg.getRestTcpPort(), "node", "node-secret");

        GridClient client = GridClientFactory.start(ccfg);

        // Clears the credentials on the configuration the connected client was started with; the
        // task below is expected to still run.
        ccfg.setCredentials(null);

        assertEquals("ok", client.compute().execute(OkTask.class.getName(), null));

        try {
            // The "client" login authenticates, but lacks permission to execute OkTask.
            GridClientFactory.start(clientConfig(cfg.getRestTcpPort(), "client", "client-secret")).compute()
                .execute(OkTask.class.getName(), null);

            fail("Task not permitted ran.");
        }
        catch (GridClientException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Authorization failed"));
        }

        try {
            GridClientFactory.start(clientConfig(cfg.getRestTcpPort(), "client", "wrong"));

            fail("Client with wrong password connected.");
        }
        catch (GridClientException e) {
            // A failed login surfaces as the cause of the client exception, not in its own
            // message.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Authentication failed"));
        }
    }

    private static GridClientConfiguration clientConfig(int port, String login, String pwd) {
        GridClientConfiguration ccfg = new GridClientConfiguration();

        ccfg.setServers(Collections.singleton("127.0.0.1:" + port));
        ccfg.setCredentials(new GridSecurityCredentials(login, pwd));

        return ccfg;
    }

    /** Authenticates a new client subject with login "client". */
    private static GridSecurityContext clientContext(GridSecurityManager sec, String pwd) throws GridException {
        GridAuthenticationContextAdapter authCtx = new GridAuthenticationContextAdapter();

        authCtx.subjectType(org.renvano.grid.security.GridSecuritySubjectType.REMOTE_CLIENT);
        // Each call uses a new random subject ID, so results do not depend on a subject seen
        // before.
        authCtx.subjectId(UUID.randomUUID());
        authCtx.credentials(new GridSecurityCredentials("client", pwd));

        return sec.authenticate(authCtx);
    }
}
