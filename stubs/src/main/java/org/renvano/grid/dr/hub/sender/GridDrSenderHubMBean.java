/* Stand-in for the grid kernel's DR sender hub MBean (public DR API). */
package org.renvano.grid.dr.hub.sender;

public interface GridDrSenderHubMBean {
    String metricsFormatted();
    int getMaxQueueSize();
    long getHealthCheckFrequency();
    long getSystemRequestTimeout();
    long getReadTimeout();
    int getMaxFailedConnectAttempts();
    int getMaxErrors();
    long getReconnectOnFailureTimeout();
    String getCacheNames();
    String remoteDataCentersFormatted();
}
