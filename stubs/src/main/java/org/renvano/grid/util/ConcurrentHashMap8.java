/* Stand-in for the grid kernel's ConcurrentHashMap8 backport: the JDK's own map (kernel API). */
package org.renvano.grid.util;

public class ConcurrentHashMap8<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> { }
