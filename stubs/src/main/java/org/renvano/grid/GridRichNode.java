/* Stand-in: the older name of a node that is also a projection of itself. */
package org.renvano.grid;

public interface GridRichNode extends GridNode, GridProjection {
}
