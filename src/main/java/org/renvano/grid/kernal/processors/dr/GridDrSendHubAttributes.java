/*
 * Holds a send hub's cache names, the ignored source data center ids for each remote data center,
 * and the ids that every remote data center ignores. The common list is the intersection of all
 * per-replica ignore sets. readExternal restores the fields in the same order writeExternal writes
 * them.
 */
package org.renvano.grid.kernal.processors.dr;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.renvano.grid.dr.hub.sender.GridDrSenderHubConnectionConfiguration;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.U;

/**
 * Defines send hub attributes.
 */
public class GridDrSendHubAttributes implements Externalizable {
    private String[] cacheNames;

    /**
     * Intersection example: replica 2 ignores {1,3} and replica 4 ignores {3,5}, giving {3}. An
     * empty intersection becomes Collections.emptyList().
     */
    private Collection<Byte> ignoreList;

    /**
     * Keyed by remote data center id; a later config with the same id overwrites the earlier
     * entry.
     */
    private Map<Byte, Collection<Byte>> replicasIgnore = new HashMap<>();

    /**
     * Empty constructor.
     */
    public GridDrSendHubAttributes() {
        // No-op.
    }

    /**
     * @param cacheNames Cache names to replicate.
     * @param replicaCfgs Remote replicas configuration.
     */
    public GridDrSendHubAttributes(String[] cacheNames, GridDrSenderHubConnectionConfiguration[] replicaCfgs) {
        assert !F.isEmpty(cacheNames);
        assert !F.isEmpty(replicaCfgs);

        this.cacheNames = cacheNames;

        // Null marks the first iteration. The first set is copied so that retainAll never alters
        // the per-replica set stored in replicasIgnore.
        Collection<Byte> ignoreList0 = null;

        for (GridDrSenderHubConnectionConfiguration replicaCfg : replicaCfgs) {
            Collection<Byte> replicaIgnoreList0 = replicaIgnoreList(replicaCfg);

            replicasIgnore.put(replicaCfg.getDataCenterId(), replicaIgnoreList0);

            if (ignoreList0 == null)
                ignoreList0 = new HashSet<>(replicaIgnoreList0);
            else
                ignoreList0.retainAll(replicaIgnoreList0);
        }

        // Relies on replicaCfgs being non-empty, as asserted, since ignoreList0 is otherwise still
        // null here.
        if (!ignoreList0.isEmpty()) {
            ignoreList = new ArrayList<>(ignoreList0.size());

            ignoreList.addAll(ignoreList0);
        }
        else
            ignoreList = Collections.emptyList();
    }

    /**
     * @return Cache names to replicate.
     */
    public String[] cacheNames() {
        return cacheNames;
    }

    /**
     * @return Data center IDs ignored by all remote replicas.
     */
    public Collection<Byte> ignoreList() {
        return ignoreList;
    }

    /**
     * @param replicaCfg Replica configuration.
     * @return Replica ignore list.
     */
    private Collection<Byte> replicaIgnoreList(GridDrSenderHubConnectionConfiguration replicaCfg) {
        Collection<Byte> ignoreList = new HashSet<>();

        // A null or empty id array yields an empty set.
        if (!F.isEmpty(replicaCfg.getIgnoredDataCenterIds()))
            for (byte dataCenterId : replicaCfg.getIgnoredDataCenterIds())
                ignoreList.add(dataCenterId);

        return ignoreList;
    }

    /**
     * @return Replication ignore map. {@code Map<DcId, ListOfDcIdsToIgnore>}
     */
    public Map<Byte, Collection<Byte>> replicasIgnore() {
        return replicasIgnore;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match the read order in readExternal.
        out.writeObject(cacheNames);

        U.writeByteCollection(out, ignoreList);

        U.writeMap(out, replicasIgnore);
    }

    /** {@inheritDoc} */
    @SuppressWarnings({"unchecked"})
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        cacheNames = (String[])in.readObject();

        ignoreList = U.readByteList(in);

        replicasIgnore = U.readMap(in);
    }
}
