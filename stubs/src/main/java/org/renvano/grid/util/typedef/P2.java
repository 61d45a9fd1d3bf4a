/* Stand-in for the grid kernel's typedef of a two-argument predicate (kernel API). */
package org.renvano.grid.util.typedef;

import org.renvano.grid.lang.GridBiPredicate;

public abstract class P2<E1, E2> extends GridBiPredicate<E1, E2> { }
