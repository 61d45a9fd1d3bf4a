/* Stand-in for the grid kernel's DR sender hub connection configuration (one remote data centre) (public DR API); the settings the DR code and the Spring configurations use. */
package org.renvano.grid.dr.hub.sender;

import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubLoadBalancingMode;

public class GridDrSenderHubConnectionConfiguration {
    private byte dataCenterId = 0;
    private byte[] ignoredDataCenterIds = null;
    private String localOutboundHost = null;
    private String[] receiverHubAddresses = new String[0];
    private GridDrReceiverHubLoadBalancingMode receiverHubLoadBalancingMode = GridDrReceiverHubLoadBalancingMode.DR_RANDOM;

    public byte getDataCenterId() { return dataCenterId; }
    public void setDataCenterId(byte dataCenterId) { this.dataCenterId = dataCenterId; }
    public byte[] getIgnoredDataCenterIds() { return ignoredDataCenterIds; }
    public void setIgnoredDataCenterIds(byte[] ignoredDataCenterIds) { this.ignoredDataCenterIds = ignoredDataCenterIds; }
    public String getLocalOutboundHost() { return localOutboundHost; }
    public void setLocalOutboundHost(String localOutboundHost) { this.localOutboundHost = localOutboundHost; }
    public String[] getReceiverHubAddresses() { return receiverHubAddresses; }
    public void setReceiverHubAddresses(String[] receiverHubAddresses) { this.receiverHubAddresses = receiverHubAddresses; }
    public GridDrReceiverHubLoadBalancingMode getReceiverHubLoadBalancingMode() { return receiverHubLoadBalancingMode; }
    public void setReceiverHubLoadBalancingMode(GridDrReceiverHubLoadBalancingMode receiverHubLoadBalancingMode) { this.receiverHubLoadBalancingMode = receiverHubLoadBalancingMode; }

    @Override public String toString() {
        return "GridDrSenderHubConnectionConfiguration [dataCenterId=" + dataCenterId + ", ignoredDataCenterIds=" + java.util.Arrays.toString(ignoredDataCenterIds) + ", localOutboundHost=" + localOutboundHost + ", receiverHubAddresses=" + java.util.Arrays.toString(receiverHubAddresses) + ", receiverHubLoadBalancingMode=" + receiverHubLoadBalancingMode + "]";
    }
}
