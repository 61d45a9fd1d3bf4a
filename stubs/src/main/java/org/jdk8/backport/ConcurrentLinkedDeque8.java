/* Stand-in for the jdk8 backport library's ConcurrentLinkedDeque8 (not on Maven Central): the JDK's own deque (kernel API). */
package org.jdk8.backport;

public class ConcurrentLinkedDeque8<E> extends java.util.concurrent.ConcurrentLinkedDeque<E> { }
