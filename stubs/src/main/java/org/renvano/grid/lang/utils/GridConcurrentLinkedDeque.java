/*
 * Stand-in for the grid kernel's GridConcurrentLinkedDeque (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.lang.utils;

import java.util.concurrent.ConcurrentLinkedDeque;

/** Concurrent linked deque. */
public class GridConcurrentLinkedDeque<E> extends ConcurrentLinkedDeque<E> {
    public GridConcurrentLinkedDeque() {
    }
}
