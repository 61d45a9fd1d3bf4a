/*
 * Strategies for merging Y values into one chart point: add folds values pairwise, then avg turns
 * the folded total and the element count into the final value. The four shared instances differ
 * only in that pairing. SUM and MAX return the folded value unchanged. AVG and SUM_AVG divide it
 * by the count.
 */
package org.renvano.visor.gui.charts.timeline

/**
 * Data aggregation.
 */
abstract class VisorSeriesAggregate {
    /**
     * Adds two values.
     *
     * @param y1 First value.
     * @param y2 Second value.
     * @return Result of additions.
     */
    def add(y1: Double, y2: Double): Double

    /**
     * Average all values.
     *
     * @param y Sum of all elements.
     * @param n Elements count.
     * @return Result of averaging.
     */
    def avg(y: Double, n: Long): Double
}

object VisorSeriesAggregate {
    /** Sum aggregation. */
    final val SUM = new VisorSeriesAggregate {
        def add(y1: Double, y2: Double) = y1 + y2

        def avg(y: Double, n: Long) = y
    }

    /** Max aggregation. */
    final val MAX = new VisorSeriesAggregate {
        // Picks the larger value, and y2 on a tie; for example, add(3, 7) gives 7.
        def add(y1: Double, y2: Double) = if (y1 > y2) y1 else y2

        def avg(y: Double, n: Long) = y
    }

    /** Average aggregation. */
    final val AVG = new VisorSeriesAggregate {
        def add(y1: Double, y2: Double) = y1 + y2

        // A zero count yields 0 instead of an infinite or NaN quotient. For example, avg(10, 4) is
        // 2.5 and avg(10, 0) is 0.
        def avg(y: Double, n: Long) = if (n > 0) y / n else 0
    }

    /** Sum of averages aggregation. */
    final val SUM_AVG = new VisorSeriesAggregate {
        def add(y1: Double, y2: Double) = y1 + y2

        def avg(y: Double, n: Long) = if (n > 0) y / n else 0
    }
}
