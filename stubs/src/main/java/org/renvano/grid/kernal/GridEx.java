/* Stand-in for the grid kernel's extended (internal) grid interface. */
package org.renvano.grid.kernal;

import org.renvano.grid.Grid;

public interface GridEx extends Grid {
}
