/*
 * Stand-in for the grid kernel's command-line node starter: starts a node from a Spring XML configuration and
 * keeps it running until the process is stopped (Ctrl+C). A node that fails to start (no valid licence, say)
 * prints why and the process ends with exit code 1. As the start script did, it gives the process its success file
 * (RENVANO_SUCCESS_FILE), by which the node is restartable and the console finds it again once restarted.
 */
package org.renvano.grid;

public class GridNodeLauncher {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: GridNodeLauncher <path-or-URL-of-spring-xml-configuration>");

            System.exit(2);
        }

        // One node a process: the file names this process only (no file is written).
        System.setProperty("RENVANO_SUCCESS_FILE",
            new java.io.File(System.getProperty("java.io.tmpdir"), "renvano-success-" + java.util.UUID.randomUUID()).getPath());

        final Grid grid;

        try {
            grid = GridFactory.start(args[0]);
        }
        catch (GridException e) {
            System.err.println("Grid node failed to start: " + e.getMessage());

            System.exit(1);

            return;
        }

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override public void run() {
                GridFactory.stop(grid.name(), true);
            }
        });

        System.out.println("Grid node started [name=" + grid.name() + ", id=" + grid.localNode().id() + ']');

        Thread.currentThread().join();
    }
}
