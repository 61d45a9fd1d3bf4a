/* Stand-in for the grid kernel's ConcurrentLinkedDeque8 backport: the JDK's own deque (kernel API). */
package org.renvano.grid.util;

public class ConcurrentLinkedDeque8<E> extends java.util.concurrent.ConcurrentLinkedDeque<E> { }
