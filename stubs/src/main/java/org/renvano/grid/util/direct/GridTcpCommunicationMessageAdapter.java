/* Stand-in for the grid kernel's base of messages sent between nodes (kernel API). */
package org.renvano.grid.util.direct;

import java.io.Serializable;

public abstract class GridTcpCommunicationMessageAdapter implements Serializable { }
