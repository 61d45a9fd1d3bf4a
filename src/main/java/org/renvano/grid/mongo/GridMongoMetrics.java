package org.renvano.grid.mongo;

import java.util.Collection;

/**
 * Metrics.
 */
public interface GridMongoMetrics {
  /**
   * Gets number of connections with request execution assigned.
   *
   * @return Number of active connections.
   */
  public int active();

  /**
   * Gets number of connections waiting for request being assigned for execution.
   *
   * @return Number of idle connections.
   */
  public int idle();

  /**
   * Gets amount of active user cursors.
   *
   * @return User cursors count.
   */
  public int clientCursorsCount();

  /**
   * Gets amount of active local cursors.
   *
   * @return Local cursors count.
   */
  public int localCursorsCount();

  /**
   * Gets global execution metrics.
   *
   * @return Execution metrics.
   */
  public GridMongoExecutionMetrics executionMetrics();

  /**
   * Gets database metrics.
   *
   * @return Database metrics.
   */
  public Collection<GridMongoDatabaseMetrics> databaseMetrics();
}
