/* Stand-in for the jdk8 backport library's LongAdder (not on Maven Central): the JDK's own adder (kernel API). */
package org.jdk8.backport;

public class LongAdder extends java.util.concurrent.atomic.LongAdder { }
