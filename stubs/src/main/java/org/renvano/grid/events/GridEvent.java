/* Stand-in for the grid kernel's event (the newer name of org.renvano.grid.GridEvent). */
package org.renvano.grid.events;

public interface GridEvent extends org.renvano.grid.GridEvent {
}
