package org.renvano.grid.mongo;

/**
 * Collection metrics.
 */
public interface GridMongoCollectionMetrics {
  /**
   * Gets collection name.
   *
   * @return Name.
   */
  public String name();

  /**
   * Gets collection documents count.
   *
   * @return Collection documents count.
   */
  public int documents();

  /**
   * Gets collection indexes count.
   *
   * @return collection indexes count.
   */
  public int indexes();

  /**
   * Gets collection execution metrics.
   *
   * @return Collection execution metrics.
   */
  public GridMongoExecutionMetrics executionMetrics();
}
