/* Stand-in for the grid kernel's DR sender cache configuration (public DR API); the settings the DR code and the Spring configurations use. */
package org.renvano.grid.dr.cache.sender;

import org.renvano.grid.dr.hub.sender.GridDrSenderHubLoadBalancingMode;

public class GridDrSenderCacheConfiguration {
    private GridDrSenderCacheMode mode = GridDrSenderCacheMode.DR_ASYNC;
    private long batchSendFrequency = 2000;
    private int batchSendSize = 2048;
    private int maxBatches = 32;
    private GridDrSenderCacheEntryFilter entryFilter = null;
    private GridDrSenderHubLoadBalancingMode senderHubLoadBalancingMode = GridDrSenderHubLoadBalancingMode.DR_RANDOM;
    private int stateTransferThreadsCount = 2;
    private long stateTransferThrottle = 10;

    public GridDrSenderCacheMode getMode() { return mode; }
    public void setMode(GridDrSenderCacheMode mode) { this.mode = mode; }
    public long getBatchSendFrequency() { return batchSendFrequency; }
    public void setBatchSendFrequency(long batchSendFrequency) { this.batchSendFrequency = batchSendFrequency; }
    public int getBatchSendSize() { return batchSendSize; }
    public void setBatchSendSize(int batchSendSize) { this.batchSendSize = batchSendSize; }
    public int getMaxBatches() { return maxBatches; }
    public void setMaxBatches(int maxBatches) { this.maxBatches = maxBatches; }
    public GridDrSenderCacheEntryFilter getEntryFilter() { return entryFilter; }
    public void setEntryFilter(GridDrSenderCacheEntryFilter entryFilter) { this.entryFilter = entryFilter; }
    public GridDrSenderHubLoadBalancingMode getSenderHubLoadBalancingMode() { return senderHubLoadBalancingMode; }
    public void setSenderHubLoadBalancingMode(GridDrSenderHubLoadBalancingMode senderHubLoadBalancingMode) { this.senderHubLoadBalancingMode = senderHubLoadBalancingMode; }
    public int getStateTransferThreadsCount() { return stateTransferThreadsCount; }
    public void setStateTransferThreadsCount(int stateTransferThreadsCount) { this.stateTransferThreadsCount = stateTransferThreadsCount; }
    public long getStateTransferThrottle() { return stateTransferThrottle; }
    public void setStateTransferThrottle(long stateTransferThrottle) { this.stateTransferThrottle = stateTransferThrottle; }

    @Override public String toString() {
        return "GridDrSenderCacheConfiguration [mode=" + mode + ", batchSendFrequency=" + batchSendFrequency + ", batchSendSize=" + batchSendSize + ", maxBatches=" + maxBatches + ", entryFilter=" + entryFilter + ", senderHubLoadBalancingMode=" + senderHubLoadBalancingMode + ", stateTransferThreadsCount=" + stateTransferThreadsCount + ", stateTransferThrottle=" + stateTransferThrottle + "]";
    }
}
