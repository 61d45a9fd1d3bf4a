package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.UUID;

import org.renvano.grid.util.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * State transfer result info.
 */
public class GridDrStateTransferResultInfo implements Externalizable {
    /** Finished state transfer flag. */
    private boolean done;

    /** Pause info. */
    private GridDrPauseInfo pauseInfo;

    /** Listeners. */
    private Collection<UUID> lsnrs;

    /**
     * Empty constructor required for {@link Externalizable}.
     */
    public GridDrStateTransferResultInfo() {
        // No-op.
    }

    /**
     * Constructor.
     *
     * @param done Done flag.
     * @param pauseInfo Pause info.
     * @param lsnrs Listeners.
     */
    public GridDrStateTransferResultInfo(boolean done, GridDrPauseInfo pauseInfo, Collection<UUID> lsnrs) {
        // All three values are stored as given. pauseInfo may be null, as its getter allows.
        this.done = done;
        this.pauseInfo = pauseInfo;
        this.lsnrs = lsnrs;
    }

    /**
     * @return Finished state transfer flag.
     */
    public boolean done() {
        return done;
    }

    /**
     * @return Pause info.
     */
    @Nullable public GridDrPauseInfo pauseInfo() {
        return pauseInfo;
    }

    /**
     * @return Listeners.
     */
    public Collection<UUID> listeners() {
        return lsnrs;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        out.writeBoolean(done);
        // writeObject accepts null, so a missing pause info is written and read back as null. The
        // cast in readExternal relies on the same order: flag, pause info, listeners.
        out.writeObject(pauseInfo);
        U.writeCollection(out, lsnrs);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        done = in.readBoolean();
        pauseInfo = (GridDrPauseInfo)in.readObject();
        lsnrs = U.readCollection(in);
    }

}
