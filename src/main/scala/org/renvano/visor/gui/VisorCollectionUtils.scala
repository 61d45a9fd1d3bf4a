package org.renvano.visor.gui

/**
 * ==Overview==
 * Defines set of routine convenience functions to simplify work with collections.
 *
 * ==Usage==
 *
 * <ex>
 * import org.renvano.visor.gui.VisorCollectionUtils._
 * </ex>
 */
object VisorCollectionUtils {
    /**
     * Gets item with minimum value in the sequence.
     *
     * @param seq Sequence to find minimum in.
     * @param f Function returning value.
     * @return Item with minimum value or `None` if sequence is empty.
     */
    def minOptionBy[A, B : Ordering](seq: TraversableOnce[A])(f: A => B): Option[A] =
        // minBy throws on an empty collection, so emptiness is tested first.
        if (seq.nonEmpty) Some(seq.minBy(f)) else None
    
    /**
     * Gets item with maximum value in the sequence.
     *
     * @param seq Sequence to find maximum in.
     * @param f Function returning value.
     * @return Item with maximum value or `None` if sequence is empty.
     */
    def maxOptionBy[A, B : Ordering](seq: TraversableOnce[A])(f: A => B): Option[A] =
        if (seq.nonEmpty) Some(seq.maxBy(f)) else None

    /**
     * Gets minimum value or else default value in case if `seq` is empty.
     *
     * @param seq Sequence to find minimum in.
     * @param default Default value.
     * @param f Function returning value to minimize on.
     * @return Minimum value in the sequence or default value.
     */
    def minOrElseBy[A, B : Ordering](seq: TraversableOnce[A], default: B)(f: A => B): B =
        // f runs once more on the chosen item to get its value, so it should give the same result
        // each time it is called.
        minOptionBy(seq)(f) match {
            case Some(v) => f(v)
            case None => default
        }

    /**
     * Gets maximum value or else default value in case if `seq` is empty.
     *
     * @param seq Sequence to find maximum in.
     * @param default Default value.
     * @param f Transforming function.
     * @return Maximum value in the sequence or default value.
     */
    def maxOrElseBy[A, B : Ordering](seq: TraversableOnce[A], default: B)(f: A => B): B =
        maxOptionBy(seq)(f) match {
            case Some(v) => f(v)
            case None => default
        }

    /**
     * Specialized 'minOrElseBy' version without transformation function.
     *
     * @param seq Sequence to find minimum in.
     * @param default Default value.
     */
    def minOrElse[A : Ordering](seq: TraversableOnce[A], default: A): A =
        // min and max throw on an empty collection, so the default covers that case.
        if (seq.nonEmpty) seq.min else default

    /**
     * Specialized 'maxOrElseBy' version without transformation function.
     *
     * @param seq Sequence to find maximum in.
     * @param default Default value.
     */
    def maxOrElse[A : Ordering](seq: TraversableOnce[A], default: A): A =
        if (seq.nonEmpty) seq.max else default
    
    /**
     * Shortcut for `!same(a, b)`.
     *
     * @param a First sequence.
     * @param b Second sequence.
     * @return Whether or not `a` and `b` have different elements.
     */
    def different[A](a: Seq[A], b: Seq[A]): Boolean = {
        !same(a, b)
    }

    /**
     * Tests whether two sequences have the same elements.
     *
     * @param a First sequence.
     * @param b Second sequence.
     * @return Whether or not `a` and `b` have the same elements.
     */
    def same[A](a: Seq[A], b: Seq[A]): Boolean = {
        // Checking lengths first matters because diff ignores any surplus in b: Seq(1, 2) against
        // Seq(2, 1, 3) leaves an empty diff. Order is ignored, so Seq(1, 2) and Seq(2, 1) count as
        // the same.
        if (a.length != b.length) {
            false
        }
        else {
            // Equal lengths make the multiset difference empty only for equal contents.
            a.diff(b).isEmpty
        }
    }
}
