/*
 * Condenses a sender hub configuration into cache names, the store class name and one remote
 * attribute object per connection, so it can be written with Externalizable. Only these three are
 * serialized. The data center IDs, the per-data-center ignore lists and the shared ignore list are
 * recomputed by parseRemoteAttributes both after construction and after readExternal, so the
 * writer and the reader derive them the same way.
 */
package org.renvano.grid.kernal.processors.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.renvano.grid.dr.hub.sender.GridDrSenderHubConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConnectionConfiguration;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.internal.S;
import org.renvano.grid.util.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Sender hub internal attributes.
 */
public class GridDrSenderHubAttributes implements Externalizable {
    /** Cache names. */
    private Collection<String> cacheNames;

    /** Store class name. */
    private String storeClsName;

    /** Remote attributes. */
    private Collection<GridDrSenderHubRemoteAttributes> rmtAttrs;

    /** Data center IDs. */
    private Set<Byte> dataCenterIds;

    /** Ignore list. */
    private Collection<Byte> ignoreList;

    /** Replicas to ignore. */
    private Map<Byte, Collection<Byte>> replicasIgnore;

    /**
     * {@link Externalizable} support.
     */
    public GridDrSenderHubAttributes() {
        // No-op.
    }

    /**
     * @param sndHubCfg Sender hub configuration.
     */
    public GridDrSenderHubAttributes(GridDrSenderHubConfiguration sndHubCfg) {
        assert !F.isEmpty(sndHubCfg.getCacheNames());
        assert !F.isEmpty(sndHubCfg.getConnectionConfiguration());

        // Arrays.asList gives a fixed-size list view backed by the configured array.
        cacheNames = Arrays.asList(sndHubCfg.getCacheNames());

        rmtAttrs = new ArrayList<>();

        for (GridDrSenderHubConnectionConfiguration replicaCfg : sndHubCfg.getConnectionConfiguration())
            rmtAttrs.add(new GridDrSenderHubRemoteAttributes(replicaCfg));

        parseRemoteAttributes(rmtAttrs);

        // With no store configured the class name stays null and is written as such.
        if (sndHubCfg.getStore() != null)
            storeClsName = sndHubCfg.getStore().getClass().getName();
    }

    /**
     * @return Cache names.
     */
    public Collection<String> cacheNames() {
        return cacheNames;
    }

    /**
     * @return Store class name.
     */
    @Nullable public String storeClassName() {
        return storeClsName;
    }

    /**
     * @return Data center IDs.
     */
    public Set<Byte> dataCenterIds() {
        return dataCenterIds;
    }

    /**
     * @return Ignore list.
     */
    public Collection<Byte> ignoreList() {
        return ignoreList;
    }

    /**
     * @return Replicas to ignore.
     */
    public Map<Byte, Collection<Byte>> replicasIgnore() {
        return replicasIgnore;
    }

    /*
    * @param rmtAttrs Remote attributes.
    */
    private void parseRemoteAttributes(Iterable<GridDrSenderHubRemoteAttributes> rmtAttrs) {
        // Every connection adds its ID to dataCenterIds. Connections with an ignore array also get
        // a replicasIgnore entry and narrow the shared ignore list.
        replicasIgnore = new HashMap<>();

        dataCenterIds = new HashSet<>();

        Collection<Byte> ignoreList0 = null;

        for (GridDrSenderHubRemoteAttributes rmtAttr : rmtAttrs) {
            dataCenterIds.add(rmtAttr.dataCenterId());

            if (rmtAttr.replicasIgnore() != null) {
                Collection<Byte> ignored = new ArrayList<>();

                for (byte replica : rmtAttr.replicasIgnore()) {
                    ignored.add(replica);
                }

                replicasIgnore.put(rmtAttr.dataCenterId(), ignored);

                // The first ignore array seeds the set, and later ones keep only their common IDs.
                // Example: {3,4} and then {4,5} leaves {4}.
                if (ignoreList0 == null)
                    ignoreList0 = new HashSet<>(ignored);
                else
                    ignoreList0.retainAll(ignored);
            }
        }

        // The result is an empty list when no connection had an ignore array or the intersection
        // came out empty.
        ignoreList = F.isEmpty(ignoreList0) ? Collections.<Byte>emptyList() : new ArrayList<>(ignoreList0);
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match readExternal: cache names, store class name, then remote
        // attributes.
        U.writeCollection(out, cacheNames);
        U.writeString(out, storeClsName);
        U.writeCollection(out, rmtAttrs);
    }

    /** {@inheritDoc} */
    @SuppressWarnings({"unchecked"})
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        cacheNames = U.readCollection(in);
        storeClsName = U.readString(in);
        rmtAttrs = U.readCollection(in);

        // The derived fields are not serialized, so they are rebuilt from the remote attributes
        // just read.
        parseRemoteAttributes(rmtAttrs);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrSenderHubAttributes.class, this, super.toString());
    }
}
