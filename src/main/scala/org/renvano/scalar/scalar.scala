package org.renvano.scalar

import org.renvano.grid.lang.{GridInClosure, GridPredicate}

/**
 * Scala side of the grid API: turns Scala functions into the grid's closures and predicates.
 * Import `scalar._` to have them converted where a grid closure is expected.
 */
object scalar {
    /**
     * @param f Scala predicate.
     * @return Grid predicate that calls it.
     */
    implicit def toPredicate[T](f: T => Boolean): GridPredicate[T] = new GridPredicate[T] {
        override def apply(e: T): Boolean = f(e)
    }

    /**
     * @param f Scala function of one argument.
     * @return Grid closure that calls it.
     */
    implicit def toInClosure[T](f: T => Unit): GridInClosure[T] = new GridInClosure[T] {
        override def apply(e: T) {
            f(e)
        }
    }
}
