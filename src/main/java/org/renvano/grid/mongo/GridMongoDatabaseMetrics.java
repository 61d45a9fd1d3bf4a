package org.renvano.grid.mongo;

import java.util.Collection;

/**
 * Database metrics.
 */
public interface GridMongoDatabaseMetrics {
  /**
   * Gets database name.
   *
   * @return Name.
   */
  public String name();

  /**
   * Gets database execution metrics.
   *
   * @return Database execution metrics.
   */
  public GridMongoExecutionMetrics executionMetrics();

  /**
   * Gets database collections metrics.
   *
   * @return Database collections metrics.
   */
  public Collection<GridMongoCollectionMetrics> collectionMetrics();
}
