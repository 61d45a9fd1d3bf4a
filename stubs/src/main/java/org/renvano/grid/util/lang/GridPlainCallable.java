/*
 * Stand-in for the grid kernel's GridPlainCallable (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.util.lang;

public interface GridPlainCallable<V> extends java.util.concurrent.Callable<V> {
}
