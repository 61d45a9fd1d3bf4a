/* Stand-in for the grid kernel's product editions, as the licence code names them. */
package org.renvano.grid.product;

public enum GridProductEdition {
    HPC,
    DATA_GRID,
    HADOOP,
    STREAMING,
    MONGO,
    PLATFORM
}
