/* Stand-in for the jdk8 backport library's ConcurrentHashMap8 (not on Maven Central): the JDK's own map (kernel API). */
package org.jdk8.backport;

public class ConcurrentHashMap8<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> { }
