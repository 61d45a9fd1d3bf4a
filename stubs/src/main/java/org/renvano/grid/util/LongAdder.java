/* Stand-in for the grid kernel's LongAdder backport: the JDK's own adder (kernel API). */
package org.renvano.grid.util;

public class LongAdder extends java.util.concurrent.atomic.LongAdder { }
