/* Stand-in for the grid kernel's DR receiver hub configuration (public DR API); the settings the DR code and the Spring configurations use. */
package org.renvano.grid.dr.hub.receiver;

public class GridDrReceiverHubConfiguration {
    private String localInboundHost = null;
    private int localInboundPort = 49000;
    private int selectorCount = 1;
    private int workerThreads = 4;
    private int messageQueueLimit = 0;
    private boolean tcpNodelay = true;
    private boolean directBuffer = true;
    private long idleTimeout = 60000;
    private long writeTimeout = 60000;
    private long flushFrequency = 2000;
    private int perNodeBufferSize = 1024;
    private int perNodeParallelLoadOperations = 16;

    public String getLocalInboundHost() { return localInboundHost; }
    public void setLocalInboundHost(String localInboundHost) { this.localInboundHost = localInboundHost; }
    public int getLocalInboundPort() { return localInboundPort; }
    public void setLocalInboundPort(int localInboundPort) { this.localInboundPort = localInboundPort; }
    public int getSelectorCount() { return selectorCount; }
    public void setSelectorCount(int selectorCount) { this.selectorCount = selectorCount; }
    public int getWorkerThreads() { return workerThreads; }
    public void setWorkerThreads(int workerThreads) { this.workerThreads = workerThreads; }
    public int getMessageQueueLimit() { return messageQueueLimit; }
    public void setMessageQueueLimit(int messageQueueLimit) { this.messageQueueLimit = messageQueueLimit; }
    public boolean isTcpNodelay() { return tcpNodelay; }
    public void setTcpNodelay(boolean tcpNodelay) { this.tcpNodelay = tcpNodelay; }
    public boolean isDirectBuffer() { return directBuffer; }
    public void setDirectBuffer(boolean directBuffer) { this.directBuffer = directBuffer; }
    public long getIdleTimeout() { return idleTimeout; }
    public void setIdleTimeout(long idleTimeout) { this.idleTimeout = idleTimeout; }
    public long getWriteTimeout() { return writeTimeout; }
    public void setWriteTimeout(long writeTimeout) { this.writeTimeout = writeTimeout; }
    public long getFlushFrequency() { return flushFrequency; }
    public void setFlushFrequency(long flushFrequency) { this.flushFrequency = flushFrequency; }
    public int getPerNodeBufferSize() { return perNodeBufferSize; }
    public void setPerNodeBufferSize(int perNodeBufferSize) { this.perNodeBufferSize = perNodeBufferSize; }
    public int getPerNodeParallelLoadOperations() { return perNodeParallelLoadOperations; }
    public void setPerNodeParallelLoadOperations(int perNodeParallelLoadOperations) { this.perNodeParallelLoadOperations = perNodeParallelLoadOperations; }

    @Override public String toString() {
        return "GridDrReceiverHubConfiguration [localInboundHost=" + localInboundHost + ", localInboundPort=" + localInboundPort + ", selectorCount=" + selectorCount + ", workerThreads=" + workerThreads + ", messageQueueLimit=" + messageQueueLimit + ", tcpNodelay=" + tcpNodelay + ", directBuffer=" + directBuffer + ", idleTimeout=" + idleTimeout + ", writeTimeout=" + writeTimeout + ", flushFrequency=" + flushFrequency + ", perNodeBufferSize=" + perNodeBufferSize + ", perNodeParallelLoadOperations=" + perNodeParallelLoadOperations + "]";
    }
}
