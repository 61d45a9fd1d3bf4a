/*
 * Authenticates subjects by passing an authentication context to a handler over the configured
 * SPI, records a success or failure event, and wraps the returned subject in a
 * GridSecurityContext. A node's security context comes from a node attribute: a marshalled context
 * if the attribute is present, otherwise an allow-all REMOTE_NODE subject. onKernalStart0 rejects
 * remote nodes older than the declarative-security version unless the no-op SPI is configured,
 * then caches the local node's context. authorize uses that cached context when the caller passes
 * none, checks cache or task permissions, records an event and throws when access is denied.
 */
package org.renvano.grid.kernal.managers.security.ent;

import com.beust.jcommander.internal.Nullable;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.renvano.grid.GridException;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridRuntimeException;
import org.renvano.grid.events.GridAuthenticationEvent;
import org.renvano.grid.events.GridAuthorizationEvent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.managers.GridManagerAdapter;
import org.renvano.grid.kernal.managers.security.GridAllowAllPermissionSet;
import org.renvano.grid.kernal.managers.security.GridSecurityContext;
import org.renvano.grid.kernal.managers.security.GridSecurityManager;
import org.renvano.grid.kernal.managers.security.GridSecuritySubjectAdapter;
import org.renvano.grid.product.GridProductVersion;
import org.renvano.grid.security.GridSecurityCredentials;
import org.renvano.grid.security.GridSecurityException;
import org.renvano.grid.security.GridSecurityPermission;
import org.renvano.grid.security.GridSecurityPermissionSet;
import org.renvano.grid.security.GridSecuritySubject;
import org.renvano.grid.security.GridSecuritySubjectType;
import org.renvano.grid.spi.authentication.GridAuthenticationContext;
import org.renvano.grid.spi.authentication.GridAuthenticationContextAdapter;
import org.renvano.grid.spi.authentication.GridAuthenticationSpi;
import org.renvano.grid.spi.authentication.noop.GridNoopAuthenticationSpi;
import org.renvano.grid.util.typedef.F;

/**
 * Security manager that authenticates subjects through authentication SPIs
 * and authorizes cache and task operations.
 */
public class GridEntSecurityManager extends GridManagerAdapter<GridAuthenticationSpi> implements GridSecurityManager {
    /** */
    private static final GridProductVersion SUPPORTS_DECLARATIVE_SECURITY = GridProductVersion.fromString("6.1.5");

    /** */
    private static final GridSecurityPermissionSet ALLOW_ALL = new GridAllowAllPermissionSet();

    /** */
    private GridAuthenticationHandler authHnd;

    /** */
    private GridSecurityContext locNodeSecurityCtx;

    /**
     * @param ctx Kernal context.
     */
    public GridEntSecurityManager(GridKernalContext ctx) {
        // The manager runs a single SPI taken from the configuration.
        super(ctx, new GridAuthenticationSpi[] {ctx.config().getAuthenticationSpi()});
    }

    /** {@inheritDoc} */
    @Override public void start() throws GridException {
        // authenticate asserts that the handler is set, so it must exist before any authentication
        // call.
        authHnd = new GridAuthenticationHandler(getSpis());

        startSpi();

        if (log.isDebugEnabled())
            log.debug(startInfo());
    }

    /** {@inheritDoc} */
    @Override public void stop(boolean cancel) throws GridException {
        stopSpi();

        if (log.isDebugEnabled())
            log.debug(stopInfo());
    }

    /** {@inheritDoc} */
    @Override protected void onKernalStart0() throws GridException {
        super.onKernalStart0();

        // This is an exact class comparison, so a subclass of the no-op SPI still triggers the
        // version check.
        if (getSpi().getClass() != GridNoopAuthenticationSpi.class)
            checkRemoteNodesVersion();

        // Until this line runs, authorize computes the local context again on each call.
        locNodeSecurityCtx = nodeSecurityContext(ctx.discovery().localNode());
    }

    /** {@inheritDoc} */
    @Override public boolean securityEnabled() {
        return authHnd.securityEnabled();
    }

    /** {@inheritDoc} */
    @Override public GridSecurityContext authenticateNode(GridNode node, GridSecurityCredentials cred) throws GridException {
        GridAuthenticationContextAdapter authCtx = new GridAuthenticationContextAdapter();

        authCtx.subjectType(GridSecuritySubjectType.REMOTE_NODE);

        authCtx.subjectId(node.id());

        authCtx.credentials(cred);

        // The subject address is the node's first address with port 0.
        authCtx.address(new InetSocketAddress(F.first(node.addresses()), 0));

        return authenticate(authCtx);
    }

    /** {@inheritDoc} */
    @Override public GridSecurityContext authenticate(GridAuthenticationContext authCtx) throws GridException {
        assert authHnd != null;

        GridSecuritySubject res = null;

        // The finally block records an event whether the handler returned or threw. An exception
        // leaves res null, so a failure event is recorded and the exception then propagates.
        try {
            res = authHnd.authenticate(authCtx);
        }
        finally {
            if (res != null) {
                if (ctx.event().isRecordable(111))
                    recordAuthenticationEvent(111, authCtx.subjectType(), authCtx.subjectId());
            }
            else
                if (ctx.event().isRecordable(112))
                    recordAuthenticationEvent(112, authCtx.subjectType(), authCtx.subjectId());
        }

        // A null subject from the SPI gives a null context, after a failure event has been
        // recorded.
        return res == null ? null : new GridSecurityContext(res);
    }

    /** {@inheritDoc} */
    @Override public Collection<GridSecuritySubject> authenticatedNodes() throws GridException {
        // Each node's subject comes from nodeSecurityContext; an unmarshalling failure for any
        // node aborts the whole call.
        Collection<GridNode> nodes = ctx.discovery().nodes(ctx.discovery().topologyVersion());

        Collection<GridSecuritySubject> res = new ArrayList<>(nodes.size());

        for (GridNode n : nodes)
            res.add(nodeSecurityContext(n).subject());

        return res;
    }

    /** {@inheritDoc} */
    @Override public GridSecuritySubject authenticatedNode(UUID nodeId) throws GridException {
        GridNode n = ctx.discovery().node(nodeId);

        // An ID that discovery does not know yields null rather than an exception.
        if (n == null)
            return null;

        return nodeSecurityContext(n).subject();
    }

    /** {@inheritDoc} */
    @Override public void authorize(String name, GridSecurityPermission perm, @Nullable GridSecurityContext securityCtx)
        throws GridSecurityException {
        try {
            // A null context means the caller is the local node: the cached context is used, or
            // one is built from the local node's attributes.
            if (securityCtx == null)
                securityCtx = locNodeSecurityCtx;

            if (securityCtx == null)
                securityCtx = nodeSecurityContext(ctx.discovery().localNode());

            assert securityCtx != null;

            boolean authorized;

            // Example: CACHE_PUT on cache "a" calls cacheOperationAllowed("a", CACHE_PUT). An
            // unlisted permission throws IllegalStateException, which the GridException catch
            // below does not wrap.
            switch (perm) {
                case CACHE_READ:
                case CACHE_PUT:
                case CACHE_REMOVE:
                    authorized = securityCtx.cacheOperationAllowed(name, perm);
                    break;

                case TASK_EXECUTE:
                case TASK_CANCEL:
                    authorized = securityCtx.taskOperationAllowed(name, perm);
                    break;

                default:
                    throw new IllegalStateException("Invalid security permission: " + perm);
            }

            GridSecuritySubject subj = securityCtx.subject();

            // The failure event is recorded before the exception is thrown, so denied attempts
            // still appear in events.
            if (!authorized) {
                recordAutorizationEvent(129, perm, subj);

                throw new GridSecurityException("Authorization failed [perm=" + perm + ", name=" + name +
                    ", subject=" + subj + ']');
            }

            recordAutorizationEvent(128, perm, subj);
        }
        catch (GridException e) {
            // A GridException raised in this block, such as one from unmarshalling the local
            // node's attribute, is rethrown unchecked because authorize declares only
            // GridSecurityException.
            throw new GridRuntimeException("Failed to get local node security context.", e);
        }
    }

    /**
     * @throws GridException If some remote node version does not support declarative security.
     */
    private void checkRemoteNodesVersion() throws GridException {
        for (GridNode node : ctx.discovery().remoteNodes()) {
            // A negative compareTo means the node's version is older than 6.1.5; the first such
            // remote node aborts kernal start.
            if (node.version().compareTo(SUPPORTS_DECLARATIVE_SECURITY) < 0)
                throw new GridException("Rolling updates with security enabled are not supported " +
                    "for RenvaNo versions 6.1.2 and below [rmtNodeId=" + node.id() +
                    ", rmtNodeVer=" + node.version() + ']');
        }
    }

    /**
     * @param type Event type.
     * @param subjType Subject type.
     * @param subjId Subject ID.
     */
    private void recordAuthenticationEvent(int type, GridSecuritySubjectType subjType, UUID subjId) {
        if (ctx.event().isRecordable(type)) {
            String msg;

            // Only 111 and 112 are expected: 111 gives the success message, and any other value
            // must be 112.
            if (type == 111)
                msg = "Authentication procedure succeeded.";
            else {
                assert type == 112;

                msg = "Authentication procedure failed.";
            }

            GridNode locNode = ctx.discovery().localNode();

            ctx.event().record(new GridAuthenticationEvent(locNode, msg, type, subjType, subjId));
        }
    }

    /**
     * @param type Event type.
     * @param perm Security permission.
     * @param subj Security subject.
     */
    private void recordAutorizationEvent(int type, GridSecurityPermission perm, GridSecuritySubject subj) {
        if (ctx.event().isRecordable(type)) {
            String msg;

            // Only 128 and 129 are expected: 128 is the success case, and any other value must be
            // 129.
            if (type == 128)
                msg = "Authorization procedure succeeded.";
            else {
                assert type == 129;

                msg = "Authorization procedure failed.";
            }

            GridNode locNode = ctx.discovery().localNode();

            ctx.event().record(new GridAuthorizationEvent(locNode, msg, type, perm, subj));
        }
    }

    /**
     * @param node Node.
     * @return Security context.
     * @throws GridException If failed.
     */
    private GridSecurityContext nodeSecurityContext(GridNode node) throws GridException {
        byte[] subjBytes = node.attribute("org.renvano.security.subject");

        // A node without the subject attribute gets a REMOTE_NODE subject with its own ID, its
        // first address on port 0, and allow-all permissions.
        if (subjBytes == null) {
            GridSecuritySubjectAdapter subj = new GridSecuritySubjectAdapter(GridSecuritySubjectType.REMOTE_NODE,
                node.id());

            subj.address(new InetSocketAddress(F.first(node.addresses()), 0));

            subj.permissions(ALLOW_ALL);

            return new GridSecurityContext(subj);
        }

        // Otherwise the attribute bytes are unmarshalled with the configured marshaller, passing
        // null as the class loader.
        return ctx.config().getMarshaller().<GridSecurityContext>unmarshal(subjBytes, null);
    }
}
