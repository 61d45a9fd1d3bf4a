/*
 * Stand-in for the grid kernel's GGFS configuration: the properties Visor shows, settable from Spring XML.
 */
package org.renvano.grid.ggfs;

/**
 * GridGgfsConfiguration.
 */
public class GridGgfsConfiguration implements java.io.Serializable {
    private String name;
    private String metaCacheName;
    private String dataCacheName;
    private int blockSize = 64 * 1024;
    private int prefetchBlocks;
    private int streamBufferSize = 64 * 1024;
    private int perNodeBatchSize = 100;
    private int perNodeParallelBatchCount = 8;
    private String secondaryHadoopFileSystemUri;
    private String secondaryHadoopFileSystemConfigPath;
    private GridGgfsMode defaultMode = GridGgfsMode.DUAL_ASYNC;
    private java.util.Map<String, GridGgfsMode> pathModes;
    private java.util.concurrent.ExecutorService dualModePutExecutorService;
    private boolean dualModePutExecutorServiceShutdown;
    private long dualModeMaxPendingPutsSize;
    private long maximumTaskRangeLength;
    private int fragmentizerConcurrentFiles;
    private float fragmentizerLocalWritesRatio = 0.8f;
    private boolean fragmentizerEnabled = true;
    private long fragmentizerThrottlingBlockLength = 16 * 1024 * 1024;
    private long fragmentizerThrottlingDelay = 200;
    private String ipcEndpointConfiguration;
    private boolean ipcEndpointEnabled = true;
    private long maxSpaceSize;
    private int managementPort = 11400;
    private int sequentialReadsBeforePrefetch;
    private long trashPurgeTimeout = 1000;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMetaCacheName() {
        return metaCacheName;
    }

    public void setMetaCacheName(String metaCacheName) {
        this.metaCacheName = metaCacheName;
    }

    public String getDataCacheName() {
        return dataCacheName;
    }

    public void setDataCacheName(String dataCacheName) {
        this.dataCacheName = dataCacheName;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getPrefetchBlocks() {
        return prefetchBlocks;
    }

    public void setPrefetchBlocks(int prefetchBlocks) {
        this.prefetchBlocks = prefetchBlocks;
    }

    public int getStreamBufferSize() {
        return streamBufferSize;
    }

    public void setStreamBufferSize(int streamBufferSize) {
        this.streamBufferSize = streamBufferSize;
    }

    public int getPerNodeBatchSize() {
        return perNodeBatchSize;
    }

    public void setPerNodeBatchSize(int perNodeBatchSize) {
        this.perNodeBatchSize = perNodeBatchSize;
    }

    public int getPerNodeParallelBatchCount() {
        return perNodeParallelBatchCount;
    }

    public void setPerNodeParallelBatchCount(int perNodeParallelBatchCount) {
        this.perNodeParallelBatchCount = perNodeParallelBatchCount;
    }

    public String getSecondaryHadoopFileSystemUri() {
        return secondaryHadoopFileSystemUri;
    }

    public void setSecondaryHadoopFileSystemUri(String secondaryHadoopFileSystemUri) {
        this.secondaryHadoopFileSystemUri = secondaryHadoopFileSystemUri;
    }

    public String getSecondaryHadoopFileSystemConfigPath() {
        return secondaryHadoopFileSystemConfigPath;
    }

    public void setSecondaryHadoopFileSystemConfigPath(String secondaryHadoopFileSystemConfigPath) {
        this.secondaryHadoopFileSystemConfigPath = secondaryHadoopFileSystemConfigPath;
    }

    public GridGgfsMode getDefaultMode() {
        return defaultMode;
    }

    public void setDefaultMode(GridGgfsMode defaultMode) {
        this.defaultMode = defaultMode;
    }

    public java.util.Map<String, GridGgfsMode> getPathModes() {
        return pathModes;
    }

    public void setPathModes(java.util.Map<String, GridGgfsMode> pathModes) {
        this.pathModes = pathModes;
    }

    public java.util.concurrent.ExecutorService getDualModePutExecutorService() {
        return dualModePutExecutorService;
    }

    public void setDualModePutExecutorService(java.util.concurrent.ExecutorService dualModePutExecutorService) {
        this.dualModePutExecutorService = dualModePutExecutorService;
    }

    public boolean isDualModePutExecutorServiceShutdown() {
        return dualModePutExecutorServiceShutdown;
    }

    public void setDualModePutExecutorServiceShutdown(boolean dualModePutExecutorServiceShutdown) {
        this.dualModePutExecutorServiceShutdown = dualModePutExecutorServiceShutdown;
    }

    public long getDualModeMaxPendingPutsSize() {
        return dualModeMaxPendingPutsSize;
    }

    public void setDualModeMaxPendingPutsSize(long dualModeMaxPendingPutsSize) {
        this.dualModeMaxPendingPutsSize = dualModeMaxPendingPutsSize;
    }

    public long getMaximumTaskRangeLength() {
        return maximumTaskRangeLength;
    }

    public void setMaximumTaskRangeLength(long maximumTaskRangeLength) {
        this.maximumTaskRangeLength = maximumTaskRangeLength;
    }

    public int getFragmentizerConcurrentFiles() {
        return fragmentizerConcurrentFiles;
    }

    public void setFragmentizerConcurrentFiles(int fragmentizerConcurrentFiles) {
        this.fragmentizerConcurrentFiles = fragmentizerConcurrentFiles;
    }

    public float getFragmentizerLocalWritesRatio() {
        return fragmentizerLocalWritesRatio;
    }

    public void setFragmentizerLocalWritesRatio(float fragmentizerLocalWritesRatio) {
        this.fragmentizerLocalWritesRatio = fragmentizerLocalWritesRatio;
    }

    public boolean isFragmentizerEnabled() {
        return fragmentizerEnabled;
    }

    public void setFragmentizerEnabled(boolean fragmentizerEnabled) {
        this.fragmentizerEnabled = fragmentizerEnabled;
    }

    public long getFragmentizerThrottlingBlockLength() {
        return fragmentizerThrottlingBlockLength;
    }

    public void setFragmentizerThrottlingBlockLength(long fragmentizerThrottlingBlockLength) {
        this.fragmentizerThrottlingBlockLength = fragmentizerThrottlingBlockLength;
    }

    public long getFragmentizerThrottlingDelay() {
        return fragmentizerThrottlingDelay;
    }

    public void setFragmentizerThrottlingDelay(long fragmentizerThrottlingDelay) {
        this.fragmentizerThrottlingDelay = fragmentizerThrottlingDelay;
    }

    public String getIpcEndpointConfiguration() {
        return ipcEndpointConfiguration;
    }

    public void setIpcEndpointConfiguration(String ipcEndpointConfiguration) {
        this.ipcEndpointConfiguration = ipcEndpointConfiguration;
    }

    public boolean isIpcEndpointEnabled() {
        return ipcEndpointEnabled;
    }

    public void setIpcEndpointEnabled(boolean ipcEndpointEnabled) {
        this.ipcEndpointEnabled = ipcEndpointEnabled;
    }

    public long getMaxSpaceSize() {
        return maxSpaceSize;
    }

    public void setMaxSpaceSize(long maxSpaceSize) {
        this.maxSpaceSize = maxSpaceSize;
    }

    public int getManagementPort() {
        return managementPort;
    }

    public void setManagementPort(int managementPort) {
        this.managementPort = managementPort;
    }

    public int getSequentialReadsBeforePrefetch() {
        return sequentialReadsBeforePrefetch;
    }

    public void setSequentialReadsBeforePrefetch(int sequentialReadsBeforePrefetch) {
        this.sequentialReadsBeforePrefetch = sequentialReadsBeforePrefetch;
    }

    public long getTrashPurgeTimeout() {
        return trashPurgeTimeout;
    }

    public void setTrashPurgeTimeout(long trashPurgeTimeout) {
        this.trashPurgeTimeout = trashPurgeTimeout;
    }

    /** @return Same as {@link #isDualModePutExecutorServiceShutdown()}. */
    public boolean getDualModePutExecutorServiceShutdown() {
        return isDualModePutExecutorServiceShutdown();
    }
}
