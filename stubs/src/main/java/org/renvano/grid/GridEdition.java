/* Stand-in for the grid kernel's editions (the older naming), as the licence code names them. */
package org.renvano.grid;

public enum GridEdition {
    HPC,
    DATABASE,
    HDFS,
    STREAMING,
    MONGO
}
