/* Stand-in for the grid kernel's DR receiver cache configuration (public DR API); the settings the DR code and the Spring configurations use. */
package org.renvano.grid.dr.cache.receiver;

public class GridDrReceiverCacheConfiguration {
    private GridDrReceiverCacheConflictResolverMode conflictResolverMode = GridDrReceiverCacheConflictResolverMode.DR_AUTO;
    private GridDrReceiverCacheConflictResolver conflictResolver = null;

    public GridDrReceiverCacheConflictResolverMode getConflictResolverMode() { return conflictResolverMode; }
    public void setConflictResolverMode(GridDrReceiverCacheConflictResolverMode conflictResolverMode) { this.conflictResolverMode = conflictResolverMode; }
    public GridDrReceiverCacheConflictResolver getConflictResolver() { return conflictResolver; }
    public void setConflictResolver(GridDrReceiverCacheConflictResolver conflictResolver) { this.conflictResolver = conflictResolver; }

    @Override public String toString() {
        return "GridDrReceiverCacheConfiguration [conflictResolverMode=" + conflictResolverMode + ", conflictResolver=" + conflictResolver + "]";
    }
}
