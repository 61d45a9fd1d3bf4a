/* Stand-in for the grid kernel's DR sender hub configuration (public DR API); the settings the DR code and the Spring configurations use. */
package org.renvano.grid.dr.hub.sender;

import org.renvano.grid.dr.hub.sender.store.GridDrSenderHubStore;
import org.renvano.grid.dr.hub.sender.store.memory.GridDrSenderHubInMemoryStore;

public class GridDrSenderHubConfiguration {
    private String[] cacheNames = new String[0];
    private GridDrSenderHubConnectionConfiguration[] connectionConfiguration = new GridDrSenderHubConnectionConfiguration[0];
    private long healthCheckFrequency = 2000;
    private int maxErrors = 10;
    private int maxFailedConnectAttempts = 5;
    private int maxQueueSize = 100;
    private long readTimeout = 5000;
    private long reconnectOnFailureTimeout = 5000;
    private long systemRequestTimeout = 5000;
    private GridDrSenderHubStore store = new GridDrSenderHubInMemoryStore();

    public String[] getCacheNames() { return cacheNames; }
    public void setCacheNames(String[] cacheNames) { this.cacheNames = cacheNames; }
    public GridDrSenderHubConnectionConfiguration[] getConnectionConfiguration() { return connectionConfiguration; }
    public void setConnectionConfiguration(GridDrSenderHubConnectionConfiguration[] connectionConfiguration) { this.connectionConfiguration = connectionConfiguration; }
    public long getHealthCheckFrequency() { return healthCheckFrequency; }
    public void setHealthCheckFrequency(long healthCheckFrequency) { this.healthCheckFrequency = healthCheckFrequency; }
    public int getMaxErrors() { return maxErrors; }
    public void setMaxErrors(int maxErrors) { this.maxErrors = maxErrors; }
    public int getMaxFailedConnectAttempts() { return maxFailedConnectAttempts; }
    public void setMaxFailedConnectAttempts(int maxFailedConnectAttempts) { this.maxFailedConnectAttempts = maxFailedConnectAttempts; }
    public int getMaxQueueSize() { return maxQueueSize; }
    public void setMaxQueueSize(int maxQueueSize) { this.maxQueueSize = maxQueueSize; }
    public long getReadTimeout() { return readTimeout; }
    public void setReadTimeout(long readTimeout) { this.readTimeout = readTimeout; }
    public long getReconnectOnFailureTimeout() { return reconnectOnFailureTimeout; }
    public void setReconnectOnFailureTimeout(long reconnectOnFailureTimeout) { this.reconnectOnFailureTimeout = reconnectOnFailureTimeout; }
    public long getSystemRequestTimeout() { return systemRequestTimeout; }
    public void setSystemRequestTimeout(long systemRequestTimeout) { this.systemRequestTimeout = systemRequestTimeout; }
    public GridDrSenderHubStore getStore() { return store; }
    public void setStore(GridDrSenderHubStore store) { this.store = store; }

    @Override public String toString() {
        return "GridDrSenderHubConfiguration [cacheNames=" + java.util.Arrays.toString(cacheNames) + ", connectionConfiguration=" + java.util.Arrays.toString(connectionConfiguration) + ", healthCheckFrequency=" + healthCheckFrequency + ", maxErrors=" + maxErrors + ", maxFailedConnectAttempts=" + maxFailedConnectAttempts + ", maxQueueSize=" + maxQueueSize + ", readTimeout=" + readTimeout + ", reconnectOnFailureTimeout=" + reconnectOnFailureTimeout + ", systemRequestTimeout=" + systemRequestTimeout + ", store=" + store + "]";
    }
}
