/* Stand-in for the grid kernel's message listener. */
package org.renvano.grid;

import java.util.EventListener;
import java.util.UUID;

public interface GridMessageListener extends EventListener {
    public void onMessage(UUID nodeId, Object msg);
}
