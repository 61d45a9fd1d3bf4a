package org.renvano.visor.gui

/**
 * Various Scala sugar.
 */
object VisorCollectionUtils {
    /**
     * Returns `Some` of minimum element of non-empty collection or `None` otherwise.
     *
     * @param seq Collection.
     * @param f Transformer function.
     */
    def minOptionBy[A, B](seq: TraversableOnce[A])(f: A => B)(implicit ord: Ordering[B]): Option[A] =
        // Guarded because minBy and maxBy throw on an empty collection.
        if (seq.nonEmpty) Some(seq.minBy(f)(ord)) else None

    /**
     * Returns `Some` of maximum element of non-empty collection or `None` otherwise.
     *
     * @param seq Collection.
     * @param f Transformer function.
     */
    def maxOptionBy[A, B](seq: TraversableOnce[A])(f: A => B)(implicit ord: Ordering[B]): Option[A] =
        if (seq.nonEmpty) Some(seq.maxBy(f)(ord)) else None

    /**
     * Returns transformed minimum element of non-empty collection or if collection is empty
     * returns given default value.
     *
     * @param seq Collection.
     * @param o Default value.
     * @param f Transformer function.
     */
    def minOrElseBy[A, B](seq: TraversableOnce[A], o: B)(f: A => B)(implicit ord: Ordering[B]): B =
        minOptionBy(seq)(f) match {
            // f runs again on the chosen element, so it should be side-effect free; e.g. Seq("ab",
            // "c") by length with default 0 gives 1, and an empty Seq gives 0.
            case Some(v) => f(v)
            case None => o
        }

    /**
     * Returns transformed maximum element of non-empty collection or if collection is empty
     * returns given default value.
     *
     * @param seq Collection.
     * @param o Default value.
     * @param f Transformer function.
     */
    def maxOrElseBy[A, B](seq: TraversableOnce[A], o: B)(f: A => B)(implicit ord: Ordering[B]): B =
        maxOptionBy(seq)(f) match {
            case Some(v) => f(v)
            case None => o
        }

    /**
     * Returns minimum element of non-empty collection or if collection is empty
     * returns given default value.
     *
     * @param seq Collection.
     * @param o Default value.
     */
    def minOrElse[A](seq: TraversableOnce[A], o: A)(implicit ord: Ordering[A]): A =
        // min and max throw on empty input, hence the nonEmpty check.
        if (seq.nonEmpty) seq.min(ord) else o

    /**
     * Returns maximum element of non-empty collection or if collection is empty
     * returns given default value.
     *
     * @param seq Collection.
     * @param o Default value.
     */
    def maxOrElse[A](seq: TraversableOnce[A], o: A)(implicit ord: Ordering[A]): A =
        if (seq.nonEmpty) seq.max(ord) else o
}
