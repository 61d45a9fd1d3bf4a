/* Stand-in: the internal name of org.renvano.grid.GridLocalEventListener. */
package org.renvano.grid.kernal.managers.eventstorage;

public interface GridLocalEventListener extends org.renvano.grid.GridLocalEventListener {
}
