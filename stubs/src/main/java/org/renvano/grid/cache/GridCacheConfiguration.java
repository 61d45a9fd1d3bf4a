/* Stand-in for the grid kernel's cache configuration: a plain bean (code or Spring XML). */
package org.renvano.grid.cache;

import org.renvano.grid.dr.cache.receiver.GridDrReceiverCacheConfiguration;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheConfiguration;

/**
 * Holds one cache's settings as a plain bean: each setting is a private field with a default (such
 * as PARTITIONED mode, one thousand for the sequence reserve, "CLOCK" for write order) and a
 * getter and setter that store and return it as given, with no checks. The copy constructor first
 * assigns the twelve fields declared at the top, then uses Spring's BeanUtils.copyProperties to
 * copy every property that has both a public getter and a setter, so object-valued settings such
 * as the store or affinity end up shared between the two configurations rather than duplicated.
 */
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

        // The other properties, as the configuration sets them.
        org.springframework.beans.BeanUtils.copyProperties(cfg, this);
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

    /** AtomicSequenceReserveSize. */
    private int atomicSequenceReserveSize = 1000;

    /** AtomicWriteOrderMode. */
    private String atomicWriteOrderMode = "CLOCK";

    /** Cloner. */
    private Object cloner;

    /** DefaultLockTimeout. */
    private long defaultLockTimeout;

    /** DefaultQueryTimeout. */
    private long defaultQueryTimeout;

    /** DefaultTimeToLive. */
    private long defaultTimeToLive;

    /** DefaultTxConcurrency. */
    private String defaultTxConcurrency = "PESSIMISTIC";

    /** DefaultTxIsolation. */
    private String defaultTxIsolation = "REPEATABLE_READ";

    /** DefaultTxTimeout. */
    private long defaultTxTimeout;

    /** DgcFrequency. */
    private long dgcFrequency = 10000;

    /** DgcSuspectLockTimeout. */
    private long dgcSuspectLockTimeout = 10000;

    /** EvictMaxOverflowRatio. */
    private float evictMaxOverflowRatio = 10;

    /** EvictSynchronizedConcurrencyLevel. */
    private int evictSynchronizedConcurrencyLevel = 4;

    /** EvictSynchronizedKeyBufferSize. */
    private int evictSynchronizedKeyBufferSize = 1024;

    /** EvictSynchronizedTimeout. */
    private long evictSynchronizedTimeout = 10000;

    /** EvictionFilter. */
    private Object evictionFilter;

    /** EvictionPolicy. */
    private Object evictionPolicy;

    /** IndexingSpiName. */
    private String indexingSpiName;

    /** MaxConcurrentAsyncOperations. */
    private int maxConcurrentAsyncOperations = 500;

    /** MaximumQueryIteratorCount. */
    private int maximumQueryIteratorCount = 1024;

    /** MemoryMode. */
    private String memoryMode = "ONHEAP_TIERED";

    /** NearEvictionPolicy. */
    private Object nearEvictionPolicy;

    /** NearStartSize. */
    private int nearStartSize = 1500000 / 4;

    /** OffHeapMaxMemory. */
    private long offHeapMaxMemory = -1;

    /** PessimisticTxLogLinger. */
    private int pessimisticTxLogLinger = 10000;

    /** PessimisticTxLogSize. */
    private int pessimisticTxLogSize;

    /** PreloadBatchSize. */
    private int preloadBatchSize = 512 * 1024;

    /** PreloadPartitionedDelay. */
    private long preloadPartitionedDelay;

    /** PreloadThreadPoolSize. */
    private int preloadThreadPoolSize = 2;

    /** PreloadThrottle. */
    private long preloadThrottle;

    /** PreloadTimeout. */
    private long preloadTimeout = 10000;

    /** RefreshAheadRatio. */
    private double refreshAheadRatio;

    /** StartSize. */
    private int startSize = 1500000;

    /** Store. */
    private Object store;

    /** TransactionManagerLookup. */
    private Object transactionManagerLookup;

    /** WriteBehindBatchSize. */
    private int writeBehindBatchSize = 512;

    /** WriteBehindFlushFrequency. */
    private long writeBehindFlushFrequency = 5000;

    /** WriteBehindFlushSize. */
    private int writeBehindFlushSize = 10240;

    /** WriteBehindFlushThreadCount. */
    private int writeBehindFlushThreadCount = 1;

    /** BatchUpdateOnCommit. */
    private boolean batchUpdateOnCommit = true;

    /** DgcRemoveLocks. */
    private boolean dgcRemoveLocks = true;

    /** EagerTtl. */
    private boolean eagerTtl = true;

    /** EvictNearSynchronized. */
    private boolean evictNearSynchronized = true;

    /** EvictSynchronized. */
    private boolean evictSynchronized;

    /** Invalidate. */
    private boolean invalidate;

    /** QueryIndexEnabled. */
    private boolean queryIndexEnabled = true;

    /** StoreValueBytes. */
    private boolean storeValueBytes = true;

    /** SwapEnabled. */
    private boolean swapEnabled;

    /** TxSerializableEnabled. */
    private boolean txSerializableEnabled;

    /** WriteBehindEnabled. */
    private boolean writeBehindEnabled;

    public int getAtomicSequenceReserveSize() {
        return atomicSequenceReserveSize;
    }

    public void setAtomicSequenceReserveSize(int atomicSequenceReserveSize) {
        this.atomicSequenceReserveSize = atomicSequenceReserveSize;
    }

    public String getAtomicWriteOrderMode() {
        return atomicWriteOrderMode;
    }

    public void setAtomicWriteOrderMode(String atomicWriteOrderMode) {
        this.atomicWriteOrderMode = atomicWriteOrderMode;
    }

    public Object getCloner() {
        return cloner;
    }

    public void setCloner(Object cloner) {
        this.cloner = cloner;
    }

    public long getDefaultLockTimeout() {
        return defaultLockTimeout;
    }

    public void setDefaultLockTimeout(long defaultLockTimeout) {
        this.defaultLockTimeout = defaultLockTimeout;
    }

    public long getDefaultQueryTimeout() {
        return defaultQueryTimeout;
    }

    public void setDefaultQueryTimeout(long defaultQueryTimeout) {
        this.defaultQueryTimeout = defaultQueryTimeout;
    }

    public long getDefaultTimeToLive() {
        return defaultTimeToLive;
    }

    public void setDefaultTimeToLive(long defaultTimeToLive) {
        this.defaultTimeToLive = defaultTimeToLive;
    }

    public String getDefaultTxConcurrency() {
        return defaultTxConcurrency;
    }

    public void setDefaultTxConcurrency(String defaultTxConcurrency) {
        this.defaultTxConcurrency = defaultTxConcurrency;
    }

    public String getDefaultTxIsolation() {
        return defaultTxIsolation;
    }

    public void setDefaultTxIsolation(String defaultTxIsolation) {
        this.defaultTxIsolation = defaultTxIsolation;
    }

    public long getDefaultTxTimeout() {
        return defaultTxTimeout;
    }

    public void setDefaultTxTimeout(long defaultTxTimeout) {
        this.defaultTxTimeout = defaultTxTimeout;
    }

    public long getDgcFrequency() {
        return dgcFrequency;
    }

    public void setDgcFrequency(long dgcFrequency) {
        this.dgcFrequency = dgcFrequency;
    }

    public long getDgcSuspectLockTimeout() {
        return dgcSuspectLockTimeout;
    }

    public void setDgcSuspectLockTimeout(long dgcSuspectLockTimeout) {
        this.dgcSuspectLockTimeout = dgcSuspectLockTimeout;
    }

    public float getEvictMaxOverflowRatio() {
        return evictMaxOverflowRatio;
    }

    public void setEvictMaxOverflowRatio(float evictMaxOverflowRatio) {
        this.evictMaxOverflowRatio = evictMaxOverflowRatio;
    }

    public int getEvictSynchronizedConcurrencyLevel() {
        return evictSynchronizedConcurrencyLevel;
    }

    public void setEvictSynchronizedConcurrencyLevel(int evictSynchronizedConcurrencyLevel) {
        this.evictSynchronizedConcurrencyLevel = evictSynchronizedConcurrencyLevel;
    }

    public int getEvictSynchronizedKeyBufferSize() {
        return evictSynchronizedKeyBufferSize;
    }

    public void setEvictSynchronizedKeyBufferSize(int evictSynchronizedKeyBufferSize) {
        this.evictSynchronizedKeyBufferSize = evictSynchronizedKeyBufferSize;
    }

    public long getEvictSynchronizedTimeout() {
        return evictSynchronizedTimeout;
    }

    public void setEvictSynchronizedTimeout(long evictSynchronizedTimeout) {
        this.evictSynchronizedTimeout = evictSynchronizedTimeout;
    }

    public Object getEvictionFilter() {
        return evictionFilter;
    }

    public void setEvictionFilter(Object evictionFilter) {
        this.evictionFilter = evictionFilter;
    }

    public Object getEvictionPolicy() {
        return evictionPolicy;
    }

    public void setEvictionPolicy(Object evictionPolicy) {
        this.evictionPolicy = evictionPolicy;
    }

    public String getIndexingSpiName() {
        return indexingSpiName;
    }

    public void setIndexingSpiName(String indexingSpiName) {
        this.indexingSpiName = indexingSpiName;
    }

    public int getMaxConcurrentAsyncOperations() {
        return maxConcurrentAsyncOperations;
    }

    public void setMaxConcurrentAsyncOperations(int maxConcurrentAsyncOperations) {
        this.maxConcurrentAsyncOperations = maxConcurrentAsyncOperations;
    }

    public int getMaximumQueryIteratorCount() {
        return maximumQueryIteratorCount;
    }

    public void setMaximumQueryIteratorCount(int maximumQueryIteratorCount) {
        this.maximumQueryIteratorCount = maximumQueryIteratorCount;
    }

    public String getMemoryMode() {
        return memoryMode;
    }

    public void setMemoryMode(String memoryMode) {
        this.memoryMode = memoryMode;
    }

    public Object getNearEvictionPolicy() {
        return nearEvictionPolicy;
    }

    public void setNearEvictionPolicy(Object nearEvictionPolicy) {
        this.nearEvictionPolicy = nearEvictionPolicy;
    }

    public int getNearStartSize() {
        return nearStartSize;
    }

    public void setNearStartSize(int nearStartSize) {
        this.nearStartSize = nearStartSize;
    }

    public long getOffHeapMaxMemory() {
        return offHeapMaxMemory;
    }

    public void setOffHeapMaxMemory(long offHeapMaxMemory) {
        this.offHeapMaxMemory = offHeapMaxMemory;
    }

    public int getPessimisticTxLogLinger() {
        return pessimisticTxLogLinger;
    }

    public void setPessimisticTxLogLinger(int pessimisticTxLogLinger) {
        this.pessimisticTxLogLinger = pessimisticTxLogLinger;
    }

    public int getPessimisticTxLogSize() {
        return pessimisticTxLogSize;
    }

    public void setPessimisticTxLogSize(int pessimisticTxLogSize) {
        this.pessimisticTxLogSize = pessimisticTxLogSize;
    }

    public int getPreloadBatchSize() {
        return preloadBatchSize;
    }

    public void setPreloadBatchSize(int preloadBatchSize) {
        this.preloadBatchSize = preloadBatchSize;
    }

    public long getPreloadPartitionedDelay() {
        return preloadPartitionedDelay;
    }

    public void setPreloadPartitionedDelay(long preloadPartitionedDelay) {
        this.preloadPartitionedDelay = preloadPartitionedDelay;
    }

    public int getPreloadThreadPoolSize() {
        return preloadThreadPoolSize;
    }

    public void setPreloadThreadPoolSize(int preloadThreadPoolSize) {
        this.preloadThreadPoolSize = preloadThreadPoolSize;
    }

    public long getPreloadThrottle() {
        return preloadThrottle;
    }

    public void setPreloadThrottle(long preloadThrottle) {
        this.preloadThrottle = preloadThrottle;
    }

    public long getPreloadTimeout() {
        return preloadTimeout;
    }

    public void setPreloadTimeout(long preloadTimeout) {
        this.preloadTimeout = preloadTimeout;
    }

    public double getRefreshAheadRatio() {
        return refreshAheadRatio;
    }

    public void setRefreshAheadRatio(double refreshAheadRatio) {
        this.refreshAheadRatio = refreshAheadRatio;
    }

    public int getStartSize() {
        return startSize;
    }

    public void setStartSize(int startSize) {
        this.startSize = startSize;
    }

    public Object getStore() {
        return store;
    }

    public void setStore(Object store) {
        this.store = store;
    }

    public Object getTransactionManagerLookup() {
        return transactionManagerLookup;
    }

    public void setTransactionManagerLookup(Object transactionManagerLookup) {
        this.transactionManagerLookup = transactionManagerLookup;
    }

    public int getWriteBehindBatchSize() {
        return writeBehindBatchSize;
    }

    public void setWriteBehindBatchSize(int writeBehindBatchSize) {
        this.writeBehindBatchSize = writeBehindBatchSize;
    }

    public long getWriteBehindFlushFrequency() {
        return writeBehindFlushFrequency;
    }

    public void setWriteBehindFlushFrequency(long writeBehindFlushFrequency) {
        this.writeBehindFlushFrequency = writeBehindFlushFrequency;
    }

    public int getWriteBehindFlushSize() {
        return writeBehindFlushSize;
    }

    public void setWriteBehindFlushSize(int writeBehindFlushSize) {
        this.writeBehindFlushSize = writeBehindFlushSize;
    }

    public int getWriteBehindFlushThreadCount() {
        return writeBehindFlushThreadCount;
    }

    public void setWriteBehindFlushThreadCount(int writeBehindFlushThreadCount) {
        this.writeBehindFlushThreadCount = writeBehindFlushThreadCount;
    }

    public boolean isBatchUpdateOnCommit() {
        return batchUpdateOnCommit;
    }

    public void setBatchUpdateOnCommit(boolean batchUpdateOnCommit) {
        this.batchUpdateOnCommit = batchUpdateOnCommit;
    }

    public boolean isDgcRemoveLocks() {
        return dgcRemoveLocks;
    }

    public void setDgcRemoveLocks(boolean dgcRemoveLocks) {
        this.dgcRemoveLocks = dgcRemoveLocks;
    }

    public boolean isEagerTtl() {
        return eagerTtl;
    }

    public void setEagerTtl(boolean eagerTtl) {
        this.eagerTtl = eagerTtl;
    }

    public boolean isEvictNearSynchronized() {
        return evictNearSynchronized;
    }

    public void setEvictNearSynchronized(boolean evictNearSynchronized) {
        this.evictNearSynchronized = evictNearSynchronized;
    }

    public boolean isEvictSynchronized() {
        return evictSynchronized;
    }

    public void setEvictSynchronized(boolean evictSynchronized) {
        this.evictSynchronized = evictSynchronized;
    }

    public boolean isInvalidate() {
        return invalidate;
    }

    public void setInvalidate(boolean invalidate) {
        this.invalidate = invalidate;
    }

    public boolean isQueryIndexEnabled() {
        return queryIndexEnabled;
    }

    public void setQueryIndexEnabled(boolean queryIndexEnabled) {
        this.queryIndexEnabled = queryIndexEnabled;
    }

    public boolean isStoreValueBytes() {
        return storeValueBytes;
    }

    public void setStoreValueBytes(boolean storeValueBytes) {
        this.storeValueBytes = storeValueBytes;
    }

    public boolean isSwapEnabled() {
        return swapEnabled;
    }

    public void setSwapEnabled(boolean swapEnabled) {
        this.swapEnabled = swapEnabled;
    }

    public boolean isTxSerializableEnabled() {
        return txSerializableEnabled;
    }

    public void setTxSerializableEnabled(boolean txSerializableEnabled) {
        this.txSerializableEnabled = txSerializableEnabled;
    }

    public boolean isWriteBehindEnabled() {
        return writeBehindEnabled;
    }

    public void setWriteBehindEnabled(boolean writeBehindEnabled) {
        this.writeBehindEnabled = writeBehindEnabled;
    }
}
