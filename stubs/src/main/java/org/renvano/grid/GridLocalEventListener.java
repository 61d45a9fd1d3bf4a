/* Stand-in for the grid kernel's local event listener. */
package org.renvano.grid;

import java.util.EventListener;

public interface GridLocalEventListener extends EventListener {
    public void onEvent(GridEvent evt);
}
