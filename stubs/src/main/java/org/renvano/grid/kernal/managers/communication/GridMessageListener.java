/* Stand-in: the internal name of org.renvano.grid.GridMessageListener. */
package org.renvano.grid.kernal.managers.communication;

public interface GridMessageListener extends org.renvano.grid.GridMessageListener {
}
