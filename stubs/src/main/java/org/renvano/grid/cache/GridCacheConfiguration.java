/* Stand-in for the grid kernel's cache configuration: a plain bean (code or Spring XML). */
package org.renvano.grid.cache;

public class GridCacheConfiguration {
    private String name;

    private GridCacheMode cacheMode = GridCacheMode.PARTITIONED;

    private GridCacheDistributionMode distroMode = GridCacheDistributionMode.PARTITIONED_ONLY;

    private GridCacheAtomicityMode atomicityMode = GridCacheAtomicityMode.TRANSACTIONAL;

    private int backups;

    public GridCacheConfiguration() {
        // No-op.
    }

    public GridCacheConfiguration(GridCacheConfiguration cfg) {
        name = cfg.name;
        cacheMode = cfg.cacheMode;
        distroMode = cfg.distroMode;
        atomicityMode = cfg.atomicityMode;
        backups = cfg.backups;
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
}
