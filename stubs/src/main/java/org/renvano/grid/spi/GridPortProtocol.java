/* Stand-in for the grid kernel's port protocol enum (kernel API). */
package org.renvano.grid.spi;

public enum GridPortProtocol { UDP, TCP }
