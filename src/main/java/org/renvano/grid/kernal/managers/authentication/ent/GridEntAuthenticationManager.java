/*
 * Checks the identity of remote nodes and other subjects through the authentication SPI from the
 * grid configuration, and records each outcome as an event. start must run before any
 * authentication call, because it creates the handler that wraps the SPIs. authenticateNode turns
 * a node UUID into bytes and treats it as a remote-node subject. authenticate asks the handler for
 * a verdict and records a success or failure event. recordEvent builds that event, tagged with the
 * local node's ID.
 */
package org.renvano.grid.kernal.managers.authentication.ent;

import java.util.Map;
import java.util.UUID;

import org.renvano.grid.GridException;
import org.renvano.grid.events.GridAuthenticationEvent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.managers.GridManagerAdapter;
import org.renvano.grid.kernal.managers.authentication.GridAuthenticationManager;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.renvano.grid.spi.authentication.GridAuthenticationSpi;
import org.renvano.grid.util.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Authentication manager implementation.
 */
public class GridEntAuthenticationManager extends GridManagerAdapter<GridAuthenticationSpi>
    implements GridAuthenticationManager {
    /** Authentication handler. */
    private GridAuthenticationHandler authHnd;

    /**
     * @param ctx Kernal context.
     */
    public GridEntAuthenticationManager(GridKernalContext ctx) {
        // Only the single authentication SPI from the configuration is managed.
        super(ctx, new GridAuthenticationSpi[] {ctx.config().getAuthenticationSpi()});
    }

    /** {@inheritDoc} */
    @Override public void start() throws GridException {
        // The handler is built before the SPI starts. Calling securityEnabled or authenticate
        // before start finds it null.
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
    @Override public boolean securityEnabled() {
        return authHnd.securityEnabled();
    }

    /** {@inheritDoc} */
    @Override public boolean authenticateNode(UUID nodeId, Map<String, Object> attrs) throws GridException {
        // Node credentials are checked as a REMOTE_NODE subject whose ID is the node UUID in byte
        // form.
        return authenticate(GridSecuritySubjectType.REMOTE_NODE, U.uuidToBytes(nodeId), attrs);
    }

    /** {@inheritDoc} */
    @Override public boolean authenticate(GridSecuritySubjectType subjType, byte[] subjId,
        @Nullable Object creds) throws GridException {
        assert authHnd != null;

        // This stays null if the handler throws, so the finally block records a failure event
        // before the exception propagates.
        Boolean res = null;

        try {
            res = authHnd.authenticate(subjType, subjId, creds);
        }
        finally {
            // 111 - authentication succeeded, 112 - authentication failed.
            if (res != null && res) {
                // A failure event is recorded either when the handler returns false or when it
                // throws.
                if (ctx.event().isRecordable(111))
                    recordEvent(111, subjType, subjId);
            }
            else {
                if (ctx.event().isRecordable(112))
                    recordEvent(112, subjType, subjId);
            }
        }

        // Reached only when the handler returned normally. It expects a non-null verdict.
        assert res != null;

        return res;
    }

    /**
     * Collect required information and record event.
     *
     * @param type Event type (see {@link GridEvent}).
     * @param subjType Subject type.
     * @param subjId Subject ID.
     */
    private void recordEvent(int type, GridSecuritySubjectType subjType, byte[] subjId) {
        if (ctx.event().isRecordable(type)) {
            String msg;

            if (type == 111)
                msg = "Authentication procedure succeeded.";
            else {
                assert type == 112;

                msg = "Authentication procedure failed.";
            }

            // The event carries the local node's ID, not the subject's, as the place where the
            // check ran.
            UUID nodeId = ctx.discovery().localNode().id();

            ctx.event().record(new GridAuthenticationEvent(nodeId, msg, type, subjType, subjId));
        }
    }
}
