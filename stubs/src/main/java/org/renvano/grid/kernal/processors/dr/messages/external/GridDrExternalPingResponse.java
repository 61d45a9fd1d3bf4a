/* Stand-in for the grid kernel's DR ping response (connection health check between hubs; kernel DR message). */
package org.renvano.grid.kernal.processors.dr.messages.external;

import java.io.Serializable;

public class GridDrExternalPingResponse implements Serializable { }
