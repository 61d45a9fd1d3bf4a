/*
 * Validates secure-session tokens through the secure-session SPI from the configuration, and
 * records each outcome as an event. start must run first, because it creates the handler around
 * the SPIs that validate and securityEnabled use. validate passes the subject, the token and the
 * parameters to the handler, and takes a null return as failure. It records a success or failure
 * event and returns the token the handler produced.
 */
package org.renvano.grid.kernal.managers.securesession.ent;

import java.util.UUID;

import org.renvano.grid.GridException;
import org.renvano.grid.events.GridSecureSessionEvent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.managers.GridManagerAdapter;
import org.renvano.grid.kernal.managers.securesession.GridSecureSessionManager;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.renvano.grid.spi.securesession.GridSecureSessionSpi;
import org.jetbrains.annotations.Nullable;

/**
 * Secure session manager.
 */
public class GridEntSecureSessionManager extends GridManagerAdapter<GridSecureSessionSpi>
    implements GridSecureSessionManager {
    /** Secure session handler. */
    private GridSecureSessionHandler sesHnd;

    /**
     * @param ctx Kernal context.
     */
    public GridEntSecureSessionManager(GridKernalContext ctx) {
        super(ctx, new GridSecureSessionSpi[] {ctx.config().getSecureSessionSpi()});
    }

    /** {@inheritDoc} */
    @Override public void start() throws GridException {
        // Created before the SPI starts. Without it, validate fails its assertion or
        // securityEnabled throws.
        sesHnd = new GridSecureSessionHandler(getSpis());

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
        return sesHnd.securityEnabled();
    }

    /** {@inheritDoc} */
    @Nullable @Override public byte[] validate(GridSecuritySubjectType subjType, byte[] subjId, @Nullable byte[] tok,
        @Nullable Object params) throws GridException {
        assert sesHnd != null;

        // This stays null if the handler throws, so the finally block records the failure event
        // and the exception still propagates.
        byte[] newTok = null;

        try {
            newTok = sesHnd.validate(subjType, subjId, tok, params);
        }
        finally {
            // 113 - validation succeeded, 114 - validation failed.
            if (newTok == null) {
                // A null token means validation failed, whether the handler returned null or
                // threw.
                if (ctx.event().isRecordable(114))
                    recordEvent(114, subjType, subjId);
            }
            else {
                if (ctx.event().isRecordable(113))
                    recordEvent(113, subjType, subjId);
            }
        }

        // Null tells the caller validation failed. Otherwise this is the token produced by the
        // handler, which may differ from the one passed in.
        return newTok;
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

            if (type == 113) {
                msg = "Secure session validation succeeded.";
            }
            else {
                assert type == 114;

                msg = "Secure session validation failed.";
            }

            // The event is tagged with the local node's ID, where validation ran.
            UUID nodeId = ctx.discovery().localNode().id();

            ctx.event().record(new GridSecureSessionEvent(nodeId, msg, type, subjType, subjId));
        }
    }
}
