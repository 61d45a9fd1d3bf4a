package org.renvano.grid.mongo;

/**
 * Collocation range.
 */
public interface GridMongoRange {
  /**
   * Gets database name.
   *
   * @return Database name.
   */
  public String database();

  /**
   * Gets collection name.
   *
   * @return Collection name.
   */
  public String collection();

  /**
   * Gets range ID within its database.
   *
   * @return Range ID.
   */
  public long id();

  /**
   * Gets range size.
   *
   * @return Range size.
   */
  public int size();
}
