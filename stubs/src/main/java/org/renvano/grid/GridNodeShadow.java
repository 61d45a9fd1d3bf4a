/* Stand-in for the grid kernel's node shadow (the last known state of a node that left; kernel API). */
package org.renvano.grid;

import java.util.UUID;

public interface GridNodeShadow {
    UUID id();

    <T> T attribute(String name);
}
