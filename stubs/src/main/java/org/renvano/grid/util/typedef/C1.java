/* Stand-in for the grid kernel's typedef of a one-argument closure (util.typedef generation: an interface) (kernel API). */
package org.renvano.grid.util.typedef;

public interface C1<E, R> {
    R apply(E e);
}
