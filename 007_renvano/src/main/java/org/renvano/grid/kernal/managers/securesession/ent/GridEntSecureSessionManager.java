/*
 * Keeps at most one secure session per pair of subject type and subject ID in a concurrent map,
 * and checks tokens through a handler built over the configured SPI. updateSession asks the
 * handler for a new token and stores a session holding it, replacing any earlier one.
 * validateSession looks the session up, has the handler validate the caller's token, records a
 * success or failure event, and drops the session on failure. A background worker, started in
 * start, revalidates every stored session token every 60 seconds and removes those that fail. stop
 * blocks the busy lock, cancels and joins that worker, and only then stops the SPI.
 */
package org.renvano.grid.kernal.managers.securesession.ent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import org.renvano.grid.GridException;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridNode;
import org.renvano.grid.events.GridSecureSessionEvent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.managers.GridManagerAdapter;
import org.renvano.grid.kernal.managers.securesession.GridSecureSession;
import org.renvano.grid.kernal.managers.securesession.GridSecureSessionManager;
import org.renvano.grid.kernal.managers.security.GridSecurityContext;
import org.renvano.grid.security.GridSecuritySubject;
import org.renvano.grid.security.GridSecuritySubjectType;
import org.renvano.grid.spi.securesession.GridSecureSessionSpi;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.util.GridBusyLock;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.internal.U;
import org.renvano.grid.util.worker.GridWorker;
import org.jdk8.backport.ConcurrentHashMap8;
import org.jetbrains.annotations.Nullable;

/**
 * Handles secure sessions.
 */
public class GridEntSecureSessionManager extends GridManagerAdapter<GridSecureSessionSpi> implements GridSecureSessionManager {
    /** */
    private GridSecureSessionHandler sesHnd;

    /** */
    private ConcurrentMap<SubjectKey, GridSecureSession> sesMap = new ConcurrentHashMap8<>();

    /** */
    private GridWorker cleanupWorker;

    /** */
    private GridBusyLock busyLock = new GridBusyLock();

    /**
     * @param ctx Kernal context.
     */
    public GridEntSecureSessionManager(GridKernalContext ctx) {
        super(ctx, new GridSecureSessionSpi[] {ctx.config().getSecureSessionSpi()});
    }

    /** {@inheritDoc} */
    @Override public void start() throws GridException {
        // The handler is created before the SPI starts and before the cleanup worker runs, because
        // both validation paths call it and validateSession asserts that it is set.
        sesHnd = new GridSecureSessionHandler(getSpis());

        startSpi();

        cleanupWorker = new CleanupThread();

        // The worker sleeps before its first sweep, so the first revalidation happens about 60
        // seconds after start.
        new GridThread(cleanupWorker).start();

        if (log.isDebugEnabled())
            log.debug(startInfo());
    }

    /** {@inheritDoc} */
    @Override public void stop(boolean cancel) throws GridException {
        // The cleanup loop returns as soon as enterBusy fails. Blocking first, then cancelling and
        // joining, means the SPI is stopped only after the worker has finished.
        busyLock.block();

        // The field is null if start threw before the worker was created, for example in startSpi.
        if (cleanupWorker != null) {
            cleanupWorker.cancel();

            U.join(cleanupWorker, log);
        }

        stopSpi();

        if (log.isDebugEnabled())
            log.debug(stopInfo());
    }

    /** {@inheritDoc} */
    @Override public boolean securityEnabled() {
        return sesHnd.securityEnabled();
    }

    /** {@inheritDoc} */
    @Override public GridSecureSession validateSession(
        GridSecuritySubjectType subjType,
        UUID subjId,
        @Nullable byte[] tok,
        @Nullable Object params
    ) throws GridException {
        assert sesHnd != null;

        // Keys compare by both type and ID, so the same UUID under two subject types maps to two
        // separate sessions.
        SubjectKey key = new SubjectKey(subjType, subjId);

        GridSecureSession ses = sesMap.get(key);

        // With no stored session, the handler is not consulted and no event is recorded.
        if (ses == null)
            return null;

        // The token passed in by the caller is validated, not the token stored in the session.
        boolean validated = sesHnd.validate(subjType, subjId, tok, params);

        if (!validated) {
            if (ctx.event().isRecordable(114))
                recordEvent(114, subjType, subjId);

            // The two-argument remove deletes the entry only if it still maps to this session. A
            // session that updateSession replaced concurrently survives.
            sesMap.remove(key, ses);

            return null;
        }

        if (ctx.event().isRecordable(113))
            recordEvent(113, subjType, subjId);

        return ses;
    }

    /** {@inheritDoc} */
    @Override public byte[] updateSession(
        GridSecuritySubjectType subjType,
        UUID subjId, GridSecurityContext subjCtx,
        @Nullable Object params
    ) throws GridException {
        // The token is generated before the map is touched, so if the handler throws, the existing
        // session is left unchanged.
        byte[] tok = sesHnd.generateSessionToken(subjType, subjId, params);

        SubjectKey key = new SubjectKey(subjType, subjId);

        GridSecureSession ses = new GridSecureSession(subjCtx, tok);

        // This replaces any earlier session for the same subject, so only the latest token's
        // session is kept.
        sesMap.put(key, ses);

        return tok;
    }

    /** {@inheritDoc} */
    @Override public Collection<GridSecuritySubject> authenticatedClients() {
        // The map size is only a capacity hint; entries may change during the loop.
        Collection<GridSecuritySubject> subj = new ArrayList<>(sesMap.size());

        for (Map.Entry<SubjectKey, GridSecureSession> e : sesMap.entrySet()) {
            SubjectKey key = e.getKey();

            // Only REMOTE_CLIENT keys are returned; sessions of other subject types are skipped.
            if (key.subjType == GridSecuritySubjectType.REMOTE_CLIENT)
                subj.add(e.getValue().authenticationSubjectContext().subject());
        }

        return subj;
    }

    /** {@inheritDoc} */
    @Override public GridSecuritySubject authenticatedClient(UUID clientId) {
        GridSecureSession ses = sesMap.get(new SubjectKey(GridSecuritySubjectType.REMOTE_CLIENT, clientId));

        if (ses == null)
            return null;

        return ses.authenticationSubjectContext().subject();
    }

    /**
     * @param type Event type.
     * @param subjType Subject type.
     * @param subjId Subject ID.
     */
    private void recordEvent(int type, GridSecuritySubjectType subjType, UUID subjId) {
        if (ctx.event().isRecordable(type)) {
            String msg;

            // Only 113 and 114 are expected: 113 gives the success message, and any other value
            // must be 114, as the assertion checks.
            if (type == 113)
                msg = "Secure session validation succeeded.";
            else {
                assert type == 114;

                msg = "Secure session validation failed.";
            }

            GridNode locNode = ctx.discovery().localNode();

            ctx.event().record(new GridSecureSessionEvent(locNode, msg, type, subjType, subjId));
        }
    }

    /**
     * Periodically removes sessions whose tokens are no longer valid.
     */
    private class CleanupThread extends GridWorker {
        /**
         *
         */
        protected CleanupThread() {
            super(ctx.gridName(), "secure-session-cleanup-worker", ctx.log(GridEntSecureSessionManager.class));
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            while (!isCancelled()) {
                // Cancellation is checked only between sweeps, after each 60-second sleep.
                U.sleep(60 * 1000);

                // Once stop has blocked the lock, the worker exits without sweeping.
                if (!busyLock.enterBusy())
                    return;

                try {
                    for (Map.Entry<SubjectKey, GridSecureSession> e : sesMap.entrySet()) {
                        try {
                            GridSecureSession ses = e.getValue();

                            // Revalidation uses the type and ID of the subject in the stored
                            // context, not the map key, together with the stored token and null
                            // params.
                            GridSecuritySubject subj = ses.authenticationSubjectContext().subject();

                            // The conditional remove keeps a session that was replaced while this
                            // sweep was running.
                            if (!sesHnd.validate(subj.type(), subj.id(), ses.sessionToken(), null))
                                sesMap.remove(e.getKey(), ses);
                        }
                        catch (GridException ex) {
                            // A failure on one session is logged and that session is kept; the
                            // loop goes on to the next entry.
                            U.warn(GridEntSecureSessionManager.this.log,
                                "Failed to validate session token in cleanup thread.", ex);
                        }
                    }
                }
                finally {
                    // The lock is released in finally, so an unexpected exception in the sweep
                    // cannot leave stop waiting on it.
                    busyLock.leaveBusy();
                }
            }
        }
    }

    /**
     *
     */
    private static class SubjectKey {
        /** Subject type. */
        private final GridSecuritySubjectType subjType;

        /** Subject ID. */
        private final UUID subjId;

        /**
         * @param subjType Subject type.
         * @param subjId Subject ID.
         */
        private SubjectKey(GridSecuritySubjectType subjType, UUID subjId) {
            this.subjType = subjType;
            this.subjId = subjId;
        }

        /** {@inheritDoc} */
        @Override public boolean equals(Object o) {
            if (this == o)
                return true;

            if (!(o instanceof SubjectKey))
                return false;

            SubjectKey that = (SubjectKey)o;

            // Subject types compare by identity and IDs through F.eq, matching the fields hashCode
            // combines.
            return F.eq(subjId, that.subjId) && subjType == that.subjType;
        }

        /** {@inheritDoc} */
        @Override public int hashCode() {
            // A null subject type throws NullPointerException here, while a null ID contributes 0.
            int res = subjType.hashCode();

            res = 31 * res + (subjId == null ? 0 : subjId.hashCode());

            return res;
        }
    }
}
