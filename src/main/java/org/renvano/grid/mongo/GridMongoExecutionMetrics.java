package org.renvano.grid.mongo;

/**
 * Execution metrics.
 */
public interface GridMongoExecutionMetrics {
  /**
   * Gets the total number of queries executed.
   *
   * @return Count.
   */
  public long queries();

  /**
   * Gets the total number of updates executed.
   *
   * @return Count.
   */
  public long updates();

  /**
   * Gets the total number of inserts executed.
   *
   * @return Count.
   */
  public long inserts();

  /**
   * Gets the total number of removes executed.
   *
   * @return Count.
   */
  public long removes();

  /**
   * Gets minimum query time. Query time only includes {@code SELECT} queries.
   *
   * @return Minimum query time in milliseconds.
   */
  public long minimumQueryTime();

  /**
   * Gets the average query time. Query time only includes {@code SELECT} queries.
   *
   * @return Average query time in milliseconds.
   */
  public long averageQueryTime();

  /**
   * Gets maximum query time. Query time only includes {@code SELECT} queries.
   *
   * @return Maximum query time in milliseconds.
   */
  public long maximumQueryTime();

  /**
   * Gets minimum update time. Update time only includes {@code UPDATE} queries.
   *
   * @return Minimum update time in milliseconds.
   */
  public long minimumUpdateTime();

  /**
   * Gets the average update time. Update time only includes {@code UPDATE} queries.
   *
   * @return Average update time in milliseconds.
   */
  public long averageUpdateTime();

  /**
   * Gets maximum update time. Update time only includes {@code UPDATE} queries.
   *
   * @return Maximum update time in milliseconds.
   */
  public long maximumUpdateTime();

  /**
   * Gets minimum insert time. Insert time only includes {@code INSERT} queries.
   *
   * @return Minimum insert time in milliseconds.
   */
  public long minimumInsertTime();

  /**
   * Gets the average insert time. Insert time only includes {@code INSERT} queries.
   *
   * @return Average insert time in milliseconds.
   */
  public long averageInsertTime();

  /**
   * Gets maximum insert time. Insert time only includes {@code INSERT} queries.
   *
   * @return Maximum insert time in milliseconds.
   */
  public long maximumInsertTime();

  /**
   * Gets minimum remove time. Remove time only includes {@code REMOVE} queries.
   *
   * @return Minimum remove time in milliseconds.
   */
  public long minimumRemoveTime();

  /**
   * Gets the average remove time. Remove time only includes {@code REMOVE} queries.
   *
   * @return Average remove time in milliseconds.
   */
  public long averageRemoveTime();

  /**
   * Gets maximum remove time. Remove time only includes {@code REMOVE} queries.
   *
   * @return Maximum remove time in milliseconds.
   */
  public long maximumRemoveTime();

  /**
   * Gets the total number of failures.
   *
   * @return Count.
   */
  public long failures();
}
