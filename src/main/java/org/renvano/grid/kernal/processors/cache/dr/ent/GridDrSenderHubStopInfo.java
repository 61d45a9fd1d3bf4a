/*
 * Carries the cause, if any, of a sender hub stopping, so that it can be passed between nodes in
 * serialized form.
 */
package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.util.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Information about stopping sender hub.
 */
public class GridDrSenderHubStopInfo implements Externalizable {
    /** Cause. */
    private Throwable err;

    /**
     * Empty constructor required for {@link Externalizable}.
     */
    public GridDrSenderHubStopInfo() {
        // No-op.
    }

    /**
     * Constructor.
     *
     * @param err Cause.
     */
    public GridDrSenderHubStopInfo(@Nullable Throwable err) {
        this.err = err;
    }

    /**
     * @return Error.
     */
    @Nullable public Throwable error() {
        return err;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // A presence flag goes before the cause, so a null error is sent as a single false boolean
        // and no object follows.
        out.writeBoolean(err != null);

        if (err != null)
            out.writeObject(err);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // When the flag is false, err keeps the null the no-arg constructor left it with.
        if (in.readBoolean())
            err = (Throwable)in.readObject();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrSenderHubStopInfo.class, this);
    }
}
