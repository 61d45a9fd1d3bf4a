/* Stand-in for the grid kernel's typedef of a one-argument predicate (kernel API). */
package org.renvano.grid.util.typedef;

import org.renvano.grid.lang.GridPredicate;

public abstract class P1<E> extends GridPredicate<E> { }
