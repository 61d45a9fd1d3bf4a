package org.renvano.grid.mongo;

import java.util.Collections;
import java.util.Map;

import org.renvano.grid.mongo.store.GridMongoStore;
import org.renvano.grid.typedef.internal.S;

/**
 * Fully overridable configuration for {@link GridMongoConfiguration}.
 * If not provided, all default values will be used as defined in {@link GridMongoConfiguration}.
 */
public class GridMongoConfigurationAdapter implements GridMongoConfiguration {
  private String metaCacheName = DFLT_META_CACHE_NAME;

  private String dfltDataCacheName = DFLT_DATA_CACHE_NAME;

  /**
   * Defaults to an immutable empty map, so a caller that puts into the returned map before calling
   * the setter gets UnsupportedOperationException. Replace the map through the setter instead.
   */
  private Map<String, String> dataCacheNames = Collections.emptyMap();

  private int rangeSize = DFLT_RANGE_SIZE;

  private int rangeBatchSplitSize = DFLT_RANGE_BATCH_SPLIT_SIZE;

  /**
   * Half the available processors, never below one: 8 processors give 4, and 1 processor gives 1 /
   * 2 = 0, which is raised to 1. The setter accepts any value without this floor.
   */
  private int cleanupWorkers = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);

  private int srvPort = DFLT_SERVER_PORT;

  private boolean tcpNoDelay = DFLT_TCP_NO_DELAY;

  /**
   * Null unless set, which is why the getter is declared nullable.
   */
  private String srvAddr;

  /**
   * 32 * 1024 = 32768.
   */
  private int srvBufSize = DFLT_SERVER_BUFFER_SIZE;

  /**
   * 16 * 1024 = 16384.
   */
  private int pageSize = DFLT_QUERY_PAGE_SIZE;

  private int prefetchCnt = DFLT_QUERY_PAGES_PREFETCH_COUNT;

  /**
   * 10 * 60 * 1000 = 600000.
   */
  private long cursorTimeout = DFLT_CURSOR_TIMEOUT;

  private long slowCmdExecTimeout = DFLT_SLOW_CMD_EXEC_TIMEOUT;

  /**
   * Null unless set. Neither the setter nor the copying constructor supplies a store.
   */
  private GridMongoStore store;

  /**
   * Same immutable empty default as the data cache names, so overrides must be supplied through
   * the setter rather than added to the returned map.
   */
  private Map<String, GridMongoMode> modes = Collections.emptyMap();

  private GridMongoMode dfltMode = DFLT_MODE;

  private int maxSortPermits = DFLT_MAX_SORT_PERMITS;

  private long sortPermitsTimeout = DFLT_SORT_PERMITS_TIMEOUT;

  private boolean dfltFieldNamesCompression = DFLT_FIELD_NAMES_COMPRESSION;

  /**
   * Default constructor.
   */
  public GridMongoConfigurationAdapter() {
    // No-op.
  }

  /**
   * Copying constructor.
   *
   * @param cp Config to copy.
   */
  public GridMongoConfigurationAdapter(GridMongoConfiguration cp) {
    // Copies every setting through the source getters. A new setting added to the interface must
    // also be copied here, or copies silently keep its default. The maps and the store are
    // assigned as the source returns them, so this constructor makes no copies of its own.
    cleanupWorkers = cp.getCleanupWorkers();
    cursorTimeout = cp.getCursorTimeout();
    dataCacheNames = cp.getDataCacheNames();
    dfltDataCacheName = cp.getDefaultDataCacheName();
    dfltFieldNamesCompression = cp.getDefaultFieldNamesCompression();
    dfltMode = cp.getDefaultMode();
    maxSortPermits = cp.getMaxSortPermits();
    metaCacheName = cp.getMetaCacheName();
    modes = cp.getModes();
    pageSize = cp.getQueryPageSize();
    prefetchCnt = cp.getQueryPagesPrefetchCount();
    rangeBatchSplitSize = cp.getRangeBatchSplitSize();
    rangeSize = cp.getRangeSize();
    slowCmdExecTimeout = cp.getSlowCommandExecutionTimeout();
    sortPermitsTimeout = cp.getSortPermitsTimeout();
    srvAddr = cp.getServerAddress();
    srvBufSize = cp.getServerBufferSize();
    srvPort = cp.getServerPort();
    store = cp.getStore();
    tcpNoDelay = cp.isTcpNoDelay();
  }

  /** {@inheritDoc} */
  @Override
  public String getMetaCacheName() {
    return metaCacheName;
  }

  /**
   * Sets meta cache name.
   *
   * @param metaCacheName Meta cache name.
   */
  public void setMetaCacheName(String metaCacheName) {
    this.metaCacheName = metaCacheName;
  }

  /** {@inheritDoc} */
  @Override
  public String getDefaultDataCacheName() {
    return dfltDataCacheName;
  }

  /**
   * Sets default data cache name.
   *
   * @param dfltDataCacheName Default data cache name.
   */
  public void setDefaultDataCacheName(String dfltDataCacheName) {
    this.dfltDataCacheName = dfltDataCacheName;
  }

  /** {@inheritDoc} */
  @Override
  public Map<String, String> getDataCacheNames() {
    return dataCacheNames;
  }

  /**
   * Sets data cache names.
   *
   * @param dataCacheNames Data cache names.
   */
  public void setDataCacheNames(Map<String, String> dataCacheNames) {
    // Stores the given map by reference, so later changes to it by the caller are seen through the
    // getter.
    this.dataCacheNames = dataCacheNames;
  }

  /** {@inheritDoc} */
  @Override
  public int getRangeSize() {
    return rangeSize;
  }

  /**
   * Sets range size.
   *
   * @param rangeSize Range size.
   */
  public void setRangeSize(int rangeSize) {
    this.rangeSize = rangeSize;
  }

  /** {@inheritDoc} */
  @Override
  public int getRangeBatchSplitSize() {
    return rangeBatchSplitSize;
  }

  /**
   * Sets range batch split size.
   *
   * @param rangeBatchSplitSize Range batch split size.
   */
  public void setRangeBatchSplitSize(int rangeBatchSplitSize) {
    this.rangeBatchSplitSize = rangeBatchSplitSize;
  }

  /** {@inheritDoc} */
  @Override
  public int getCleanupWorkers() {
    return cleanupWorkers;
  }

  /**
   * Sets cleanup workers count.
   *
   * @param cleanupWorkers Cleanup workers count.
   */
  public void setCleanupWorkers(int cleanupWorkers) {
    this.cleanupWorkers = cleanupWorkers;
  }

  /** {@inheritDoc} */
  @Override
  public int getServerPort() {
    return srvPort;
  }

  /**
   * Sets currently used port number.
   *
   * @param srvPort Port number.
   */
  public void setServerPort(int srvPort) {
    this.srvPort = srvPort;
  }

  /** {@inheritDoc} */
  @Override
  public String getServerAddress() {
    return srvAddr;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isTcpNoDelay() {
    return tcpNoDelay;
  }

  /**
   * Sets {@code TCP_NODELAY} flag value.
   * <p>
   * If not provided, default value is {@code true}.
   *
   * @param tcpNoDelay {@code True} if {@code TCP_NODELAY} is turned on.
   * @see java.net.Socket#getTcpNoDelay()
   */
  public void setTcpNoDelay(boolean tcpNoDelay) {
    this.tcpNoDelay = tcpNoDelay;
  }

  /**
   * Sets currently used address.
   *
   * @param srvAddr Server address.
   */
  public void setServerAddress(String srvAddr) {
    this.srvAddr = srvAddr;
  }

  /** {@inheritDoc} */
  @Override
  public int getServerBufferSize() {
    return srvBufSize;
  }

  /**
   * Sets server buffer size.
   * <p>
   * If not provided, default value is {@code 32 * 1024}.
   *
   * @param srvBufSize Server buffer size.
   */
  public void setServerBufferSize(int srvBufSize) {
    this.srvBufSize = srvBufSize;
  }

  /** {@inheritDoc} */
  @Override
  public int getQueryPageSize() {
    return pageSize;
  }

  /**
   * The size of search query resultset page.
   * <p>
   * If not provided, default value is {@code 16 * 1024}.
   *
   * @param pageSize Search query resultset page size.
   */
  public void setQueryPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  /** {@inheritDoc} */
  @Override
  public int getQueryPagesPrefetchCount() {
    return prefetchCnt;
  }

  /**
   * Sets query pages pre-fetch count. Defines how much prefetched pages should
   * be submitted to the client.
   * <p>
   * If not provided, default value is {@code 5}.
   *
   * @param prefetchCnt Query pages pre-fetch count.
   */
  public void setQueryPagesPrefetchCount(int prefetchCnt) {
    this.prefetchCnt = prefetchCnt;
  }

  /**
   * Sets cursor timeout.
   * <p>
   * If not provided, default value is {@code 10 * 60 * 1000}.
   *
   * @param cursorTimeout Cursor timeout.
   */
  public void setCursorTimeout(long cursorTimeout) {
    this.cursorTimeout = cursorTimeout;
  }

  /** {@inheritDoc} */
  @Override
  public long getCursorTimeout() {
    return cursorTimeout;
  }

  /**
   * Sets timeout of the commands execution timeout.
   * <p>
   * If not provided, default value is {@code 3000}.
   *
   * @param slowCmdExecTimeout Timeout of the commands execution in milliseconds.
   */
  public void setSlowCommandExecutionTimeout(long slowCmdExecTimeout) {
    this.slowCmdExecTimeout = slowCmdExecTimeout;
  }

  /** {@inheritDoc} */
  @Override
  public long getSlowCommandExecutionTimeout() {
    return slowCmdExecTimeout;
  }

  /**
   * Sets MongoDB emulation store.
   *
   * @param store Store.
   */
  public void setStore(GridMongoStore store) {
    this.store = store;
  }

  /** {@inheritDoc} */
  @Override
  public GridMongoStore getStore() {
    return store;
  }

  /**
   * Sets default operation mode.
   * <p>
   * If not provided, default value is {@link GridMongoMode#PRIMARY}.
   *
   * @param dfltMode Default operation mode.
   */
  public void setDfltMode(GridMongoMode dfltMode) {
    this.dfltMode = dfltMode;
  }

  /** {@inheritDoc} */
  @Override
  public GridMongoMode getDefaultMode() {
    return dfltMode;
  }

  /**
   * Sets mode overrides.
   *
   * @param modes Mode overrides.
   */
  public void setModes(Map<String, GridMongoMode> modes) {
    // Stored by reference like the data cache names. A later change to the caller's map changes
    // the overrides.
    this.modes = modes;
  }

  /** {@inheritDoc} */
  @Override
  public Map<String, GridMongoMode> getModes() {
    return modes;
  }

  /**
   * Set maximum number of permits to execute sort operations over non indexed fields.
   * <p>
   * If not provided, default value is {@code 0}.
   *
   * @param maxSortPermits Maximum number of permits.
   */
  public void setMaxSortPermits(int maxSortPermits) {
    this.maxSortPermits = maxSortPermits;
  }

  /** {@inheritDoc} */
  @Override
  public int getMaxSortPermits() {
    return maxSortPermits;
  }

  /**
   * Set execution timeout of the sort operation.
   * <p>
   * If not provided, default value is {@code 3000}.
   *
   * @param sortPermitsTimeout Sort operation timeout.
   */
  public void setSortPermitsTimeout(long sortPermitsTimeout) {
    this.sortPermitsTimeout = sortPermitsTimeout;
  }

  /** {@inheritDoc} */
  @Override
  public boolean getDefaultFieldNamesCompression() {
    return dfltFieldNamesCompression;
  }

  /**
   * Sets default field names compression mode.
   * <p>
   * If not provided, default value is {@code false}.
   *
   * @param dfltFieldNamesCompression Default field names compression mode.
   */
  public void setDefaultFieldNamesCompression(boolean dfltFieldNamesCompression) {
    this.dfltFieldNamesCompression = dfltFieldNamesCompression;
  }

  /** {@inheritDoc} */
  @Override
  public long getSortPermitsTimeout() {
    return sortPermitsTimeout;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return S.toString(GridMongoConfigurationAdapter.class, this);
  }
}
