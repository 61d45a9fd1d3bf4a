/* Stand-in for the grid kernel's DR receiver hub MBean (public DR API). */
package org.renvano.grid.dr.hub.receiver;

public interface GridDrReceiverHubMBean {
    String metricsFormatted();
    String getLocalInboundHost();
    int getLocalInboundPort();
    int getSelectorCount();
    int getWorkerThreads();
    int getMessageQueueLimit();
    boolean isTcpNodelay();
    boolean isDirectBuffer();
    long getIdleTimeout();
    long getWriteTimeout();
    long getFlushFrequency();
    int getPerNodeBufferSize();
    int getPerNodeParallelLoadOperations();
}
