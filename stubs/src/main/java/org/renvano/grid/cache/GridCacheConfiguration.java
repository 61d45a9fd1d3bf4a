/* Stand-in for the grid kernel's cache configuration: a plain bean (code or Spring XML). */
package org.renvano.grid.cache;

import org.renvano.grid.dr.cache.receiver.GridDrReceiverCacheConfiguration;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheConfiguration;

public class GridCacheConfiguration {
    private String name;

    private GridCacheMode cacheMode = GridCacheMode.PARTITIONED;

    private GridCacheDistributionMode distroMode = GridCacheDistributionMode.PARTITIONED_ONLY;

    private GridCacheAtomicityMode atomicityMode = GridCacheAtomicityMode.TRANSACTIONAL;

    private int backups;

    private GridDrSenderCacheConfiguration drSndCfg;

    private GridDrReceiverCacheConfiguration drRcvCfg;

    private GridCacheWriteSynchronizationMode writeSync = GridCacheWriteSynchronizationMode.PRIMARY_SYNC;

    private GridCachePreloadMode preloadMode = GridCachePreloadMode.ASYNC;

    private int preloadOrder;

    private org.renvano.grid.cache.affinity.GridCacheAffinity aff;

    private org.renvano.grid.cache.affinity.GridCacheAffinityMapper affMapper;

    public GridCacheConfiguration() {
        // No-op.
    }

    public GridCacheConfiguration(GridCacheConfiguration cfg) {
        name = cfg.name;
        cacheMode = cfg.cacheMode;
        distroMode = cfg.distroMode;
        atomicityMode = cfg.atomicityMode;
        backups = cfg.backups;
        drSndCfg = cfg.drSndCfg;
        drRcvCfg = cfg.drRcvCfg;
        writeSync = cfg.writeSync;
        preloadMode = cfg.preloadMode;
        preloadOrder = cfg.preloadOrder;
        aff = cfg.aff;
        affMapper = cfg.affMapper;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GridCacheMode getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(GridCacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public GridCacheDistributionMode getDistributionMode() {
        return distroMode;
    }

    public void setDistributionMode(GridCacheDistributionMode distroMode) {
        this.distroMode = distroMode;
    }

    public GridCacheAtomicityMode getAtomicityMode() {
        return atomicityMode;
    }

    public void setAtomicityMode(GridCacheAtomicityMode atomicityMode) {
        this.atomicityMode = atomicityMode;
    }

    public int getBackups() {
        return backups;
    }

    public void setBackups(int backups) {
        this.backups = backups;
    }

    /** @return DR sender configuration, {@code null} if the cache does not replicate to other data centres. */
    public GridDrSenderCacheConfiguration getDrSenderConfiguration() {
        return drSndCfg;
    }

    public void setDrSenderConfiguration(GridDrSenderCacheConfiguration drSndCfg) {
        this.drSndCfg = drSndCfg;
    }

    /** @return DR receiver configuration, {@code null} if none. */
    public GridDrReceiverCacheConfiguration getDrReceiverConfiguration() {
        return drRcvCfg;
    }

    public void setDrReceiverConfiguration(GridDrReceiverCacheConfiguration drRcvCfg) {
        this.drRcvCfg = drRcvCfg;
    }

    public GridCacheWriteSynchronizationMode getWriteSynchronizationMode() {
        return writeSync;
    }

    public void setWriteSynchronizationMode(GridCacheWriteSynchronizationMode writeSync) {
        this.writeSync = writeSync;
    }

    public GridCachePreloadMode getPreloadMode() {
        return preloadMode;
    }

    public void setPreloadMode(GridCachePreloadMode preloadMode) {
        this.preloadMode = preloadMode;
    }

    /** @return Preload order: caches of lower order preload first (0: no order). */
    public int getPreloadOrder() {
        return preloadOrder;
    }

    public void setPreloadOrder(int preloadOrder) {
        this.preloadOrder = preloadOrder;
    }

    public org.renvano.grid.cache.affinity.GridCacheAffinity getAffinity() {
        return aff;
    }

    public void setAffinity(org.renvano.grid.cache.affinity.GridCacheAffinity aff) {
        this.aff = aff;
    }

    public org.renvano.grid.cache.affinity.GridCacheAffinityMapper getAffinityMapper() {
        return affMapper;
    }

    public void setAffinityMapper(org.renvano.grid.cache.affinity.GridCacheAffinityMapper affMapper) {
        this.affMapper = affMapper;
    }
}
