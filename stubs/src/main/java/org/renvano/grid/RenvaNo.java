/*
 * Stand-in for the grid kernel's JVM-wide node control as Visor calls it: starts a node (as a daemon
 * node when asked), stops, or stops and starts again with their configurations, all nodes of this JVM.
 */
package org.renvano.grid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Control of the nodes of this JVM.
 */
public class RenvaNo {
    /** Whether nodes started through {@link #start(GridConfiguration)} are daemon nodes. */
    private static volatile boolean daemon;

    private RenvaNo() {
        // No-op.
    }

    /** @return Whether nodes started next are daemon nodes. */
    public static boolean isDaemon() {
        return daemon;
    }

    /** @param daemon Whether nodes started next are daemon nodes. */
    public static void setDaemon(boolean daemon) {
        RenvaNo.daemon = daemon;
    }

    /**
     * Starts a node in this JVM.
     *
     * @param cfg Configuration.
     * @return Started node.
     */
    public static Grid start(GridConfiguration cfg) throws GridException {
        if (daemon)
            cfg.setDaemon(true);

        return GridFactory.start(cfg);
    }

    /**
     * Stops all nodes of this JVM.
     *
     * @param cancel Whether running jobs are cancelled.
     */
    public static void stop(boolean cancel) {
        GridFactory.stopAll(cancel);
    }

    /**
     * Stops all nodes of this JVM and starts them again with their configurations.
     *
     * @param cancel Whether running jobs are cancelled.
     */
    public static void restart(boolean cancel) {
        Collection<Grid> grids = GridFactory.allGrids();

        List<GridConfiguration> cfgs = new ArrayList<>();

        for (Grid g : grids)
            cfgs.add(g.configuration());

        GridFactory.stopAll(cancel);

        for (GridConfiguration cfg : cfgs)
            try {
                GridFactory.start(cfg);
            }
            catch (GridException e) {
                System.err.println("Failed to restart node: " + e.getMessage());
            }
    }

    /**
     * @param name Node name, {@code null} for the node without name.
     * @return State of the node of this JVM.
     */
    public static RenvaNoState state(String name) {
        return GridFactory.grid(name) != null ? RenvaNoState.STARTED : RenvaNoState.STOPPED;
    }

    /**
     * Stops the node of this JVM.
     *
     * @param name Node name.
     * @param cancel Whether running jobs are cancelled.
     * @return Whether such a node ran.
     */
    public static boolean stop(String name, boolean cancel) {
        return GridFactory.stop(name, cancel);
    }

    /**
     * Stops all nodes of this JVM and ends the JVM (a node started by the node command).
     *
     * @param cancel Whether running jobs are cancelled.
     */
    public static void kill(boolean cancel) {
        GridFactory.stopAll(cancel);

        System.exit(0);
    }
}
