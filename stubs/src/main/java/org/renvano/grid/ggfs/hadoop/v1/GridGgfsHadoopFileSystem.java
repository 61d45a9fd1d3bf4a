/*
 * Stand-in for the grid kernel's Hadoop file system client of GGFS ("ggfs://" URIs). The stand-in
 * kernel runs no GGFS, so this client is abstract: Hadoop refuses to open a "ggfs://" URI with it.
 */
package org.renvano.grid.ggfs.hadoop.v1;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.renvano.grid.ggfs.GridGgfsMode;

/**
 * Hadoop file system over GGFS.
 */
public abstract class GridGgfsHadoopFileSystem extends FileSystem {
    /**
     * @param path Path.
     * @return GGFS mode of the path.
     */
    public abstract GridGgfsMode mode(Path path);
}
