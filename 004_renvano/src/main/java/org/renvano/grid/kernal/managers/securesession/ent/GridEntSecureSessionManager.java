/*
 * Validates a subject's secure session token and records an event for each outcome. The manager
 * wraps the one secure session SPI from the node configuration. start builds a
 * GridSecureSessionHandler over it, which passes validation to the first SPI that supports the
 * subject type, and then starts the SPI. securityEnabled and validate both rely on the handler
 * that start creates.
 */
package org.renvano.grid.kernal.managers.securesession.ent;

import org.renvano.grid.GridException;
import org.renvano.grid.GridNode;
import org.renvano.grid.events.GridSecureSessionEvent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.managers.GridManagerAdapter;
import org.renvano.grid.kernal.managers.securesession.GridSecureSessionManager;
import org.renvano.grid.spi.GridSecuritySubjectType;
import org.renvano.grid.spi.securesession.GridSecureSessionSpi;
import org.jetbrains.annotations.Nullable;

/**
 * Enterprise edition secure session manager.
 */
public class GridEntSecureSessionManager extends GridManagerAdapter<GridSecureSessionSpi> implements GridSecureSessionManager {
    /** */
    private GridSecureSessionHandler sesHnd;

    /**
     * @param ctx Kernal context.
     */
    public GridEntSecureSessionManager(GridKernalContext ctx) {
        super(ctx, new GridSecureSessionSpi[] {ctx.config().getSecureSessionSpi()});
    }

    /** {@inheritDoc} */
    @Override public void start() throws GridException {
        // The handler is created before the SPI starts; until start runs, sesHnd is null.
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
    @Override @Nullable public byte[] validate(GridSecuritySubjectType subjType, byte[] subjId, @Nullable byte[] tok,
        @Nullable Object params) throws GridException {

        assert sesHnd != null;

        // Starts as null so that if the handler throws, the finally block sees null and records
        // the failure event before the exception propagates.
        byte[] newTok = null;

        try {
            newTok = sesHnd.validate(subjType, subjId, tok, params);
        }
        finally {
            // 114 - validation failed, 113 - validation succeeded.
            if (newTok == null) {
                // A null token counts as failure, whether the handler returned it or threw.
                if (ctx.event().isRecordable(114))
                    recordEvent(114, subjType, subjId);
            }
            else if (ctx.event().isRecordable(113))
                recordEvent(113, subjType, subjId);
        }

        return newTok;
    }

    /**
     * @param type Event type.
     * @param subjType Subject type.
     * @param subjId Subject ID.
     */
    private void recordEvent(int type, GridSecuritySubjectType subjType, byte[] subjId) {

        // Repeats the caller's check, so the event and local node lookup happen only for a
        // recordable type.
        if (ctx.event().isRecordable(type)) {
            String msg;

            if (type == 113)
                msg = "Secure session validation succeeded.";
            else {
                // validate passes only 113 or 114, so with assertions off any other type would get
                // the failure message.
                assert type == 114;

                msg = "Secure session validation failed.";
            }

            GridNode locNode = ctx.discovery().localNode();

            ctx.event().record(new GridSecureSessionEvent(locNode, msg, type, subjType, subjId));
        }
    }
}
