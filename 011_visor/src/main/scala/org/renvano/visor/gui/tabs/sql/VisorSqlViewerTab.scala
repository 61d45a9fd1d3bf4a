package org.renvano.visor.gui.tabs.sql

// Query types.
object VisorQueryType extends Enumeration {
    /**
     * Alias so callers can import VisorQueryType._ and name the value type directly.
     */
    type VisorQueryType = Value

    // Not-a-query.
    val EMPTY = Value("EMPTY")

    // Explain query.
    val EXPLAIN = Value("EXPLAIN")

    // Local query with reduce.
    val SQL = Value("SQL")

    // Local scan query with no reduce (no order, aggregation, etc.).
    val SCAN = Value("SCAN")

    // Near cache with partitioned scan.
    val NEAR = Value("NEAR")
}
