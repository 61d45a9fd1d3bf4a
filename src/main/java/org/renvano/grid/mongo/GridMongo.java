package org.renvano.grid.mongo;

import java.util.Collection;

import org.renvano.grid.GridException;
import org.renvano.grid.GridRichNode;

/**
 * MongoDB emulation.
 */
public interface GridMongo {
  /**
   * Gets MongoDB emulation configuration.
   *
   * @return Configuration.
   */
  public GridMongoConfiguration configuration();

  /**
   * Gets MongoDB emulation metrics.
   *
   * @return Metrics.
   * @throws GridException
   *     If error occurs.
   */
  public GridMongoMetrics metrics() throws GridException;

  /**
   * Resets metrics.
   */
  public void resetMetrics();

  /**
   * Gets ranges for the given database.
   *
   * @param db Database.
   * @return Ranges.
   * @throws GridException If error occurs.
   */
  public Collection<GridMongoRange> ranges(String db) throws GridException;

  /**
   * Gets ranges for the given database and collection.
   *
   * @param db Database.
   * @param collection Collection.
   * @return Ranges.
   * @throws GridException If error occurs.
   */
  public Collection<GridMongoRange> ranges(String db, String collection) throws GridException;

  /**
   * Gets ranges for the given database.
   *
   * @param db Database.
   * @return Ranges.
   * @throws GridException If error occurs.
   */
  public Collection<GridMongoRange> dbRanges(String db) throws GridException;

  /**
   * Explicitly maps range to nodes.
   *
   * @param range Range to map.
   * @return Affinity nodes.
   * @throws GridException
   *     If error occurs.
   */
  public Collection<GridRichNode> mapRangeToNodes(GridMongoRange range) throws GridException;
}
