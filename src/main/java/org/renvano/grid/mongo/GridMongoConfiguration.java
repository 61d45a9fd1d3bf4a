package org.renvano.grid.mongo;

import java.util.Map;

import org.renvano.grid.mongo.store.GridMongoStore;
import org.jetbrains.annotations.Nullable;

/**
 * Mongo configuration.
 */
public interface GridMongoConfiguration {
  /** Default range size. */
  public static final int DFLT_RANGE_SIZE = 4000;

  /** Default batch split size. */
  public static final int DFLT_RANGE_BATCH_SPLIT_SIZE = 64;

  /** Default server port. */
  public static final int DFLT_SERVER_PORT = 28018;

  /** Default value for {@code tcpNoDelay} flag. */
  public static final boolean DFLT_TCP_NO_DELAY = true;

  /** Default server buffer size. */
  public static final int DFLT_SERVER_BUFFER_SIZE = 32 * 1024;

  /** Default query page size. */
  public static final int DFLT_QUERY_PAGE_SIZE = 16 * 1024;

  /** Default query pages pre-fetch count. */
  public static final int DFLT_QUERY_PAGES_PREFETCH_COUNT = 5;

  /** Default cursor timeout. */
  public static final long DFLT_CURSOR_TIMEOUT = 10 * 60 * 1000L;

  /** Default meta cache name. */
  public static final String DFLT_META_CACHE_NAME = "mongo-meta";

  /** Default data cache name. */
  public static final String DFLT_DATA_CACHE_NAME = "mongo-data";

  /** Default slow command execution timeout. */
  public static final long DFLT_SLOW_CMD_EXEC_TIMEOUT = 3000L; // 3 seconds.

  /** Default mode. */
  public static final GridMongoMode DFLT_MODE = GridMongoMode.PRIMARY;

  /** Default maximum number of sort permits. */
  public static final int DFLT_MAX_SORT_PERMITS = 0;

  /** Default sort permits timeout. */
  public static final long DFLT_SORT_PERMITS_TIMEOUT = 3000;

  /** Default field names compression flag. */
  public static final boolean DFLT_FIELD_NAMES_COMPRESSION = false;

  /**
   * Gets meta cache name.
   *
   * @return Meta cache name.
   */
  public String getMetaCacheName();

  /**
   * Gets default data cache name.
   *
   * @return Default data cache name.
   */
  public String getDefaultDataCacheName();

  /**
   * Gets list of database caches.
   *
   * @return Database caches.
   */
  public Map<String, String> getDataCacheNames();

  /**
   * Gets size of document range.
   *
   * @return Size of document range.
   */
  public int getRangeSize();

  /**
   * Gets batch size of split operation.
   *
   * @return Batch size of split operation.
   */
  public int getRangeBatchSplitSize();

  /**
   * Gets amount of cleanup workers.
   *
   * @return Amount of cleanup workers.
   */
  public int getCleanupWorkers();

  /**
   * Gets local port server should listen to.
   *
   * @return Local port for server.
   */
  public int getServerPort();

  /**
   * Returns {@code TCP_NODELAY} flag value.
   *
   * @return {@code True} if {@code TCP_NODELAY} is turned on.
   * @see java.net.Socket#getTcpNoDelay()
   */
  public boolean isTcpNoDelay();

  /**
   * Gets address specific to the local host server should bind to.
   *
   * @return Address specific to the local host server should bind to.
   */
  @Nullable
  public String getServerAddress();

  /**
   * Gets server network buffer size.
   *
   * @return Server network buffer size.
   */
  public int getServerBufferSize();

  /**
   * Gets query page size.
   *
   * @return Query page size.
   */
  public int getQueryPageSize();

  /**
   * Gets query pages pre-fetch count.
   *
   * @return Query pages pre-fetch count.
   */
  public int getQueryPagesPrefetchCount();

  /**
   * Gets cursors timeout.
   *
   * @return Cursor timeout.
   */
  public long getCursorTimeout();

  /**
   * Gets timeout of the command execution.
   *
   * @return Timeout of the command execution in milliseconds.
   */
  public long getSlowCommandExecutionTimeout();

  /**
   * Gets maximum number of permits to execute sort operations over non indexed fields
   * in parallel.
   *
   * @return Maximum number of permits.
   */
  public int getMaxSortPermits();

  /**
   * Gets execution timeout of the sort operation.
   *
   * @return Sort operation timeout.
   */
  public long getSortPermitsTimeout();

  /**
   * Gets MongoDB emulation store.
   *
   * @return Store.
   */
  public GridMongoStore getStore();

  /**
   * Gets default emulation mode.
   *
   * @return Default emulation mode.
   */
  public GridMongoMode getDefaultMode();

  /**
   * Gets mode overrides.
   *
   * @return Mode overrides.
   */
  public Map<String, GridMongoMode> getModes();

  /**
   * Gets default field names compression mode.
   *
   * @return {@code True} if field names compression is enabled by default.
   */
  public boolean getDefaultFieldNamesCompression();
}
