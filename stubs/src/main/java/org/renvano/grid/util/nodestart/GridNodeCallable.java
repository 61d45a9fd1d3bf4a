/*
 * Stand-in for the grid kernel's start of one node on a host. The stand-in reaches no other host: on
 * this machine it starts the node command (GridNodeLauncher) as a new process with the given
 * configuration; for another host it answers that it can't.
 */
package org.renvano.grid.util.nodestart;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.Callable;
import org.renvano.grid.GridNodeLauncher;
import org.renvano.grid.util.lang.GridTuple3;

/**
 * Start of one node.
 */
public class GridNodeCallable implements Callable<GridTuple3<String, Boolean, String>> {
    private final GridRemoteStartSpecification spec;

    private final int timeout;

    public GridNodeCallable(GridRemoteStartSpecification spec, int timeout) {
        this.spec = spec;
        this.timeout = timeout;
    }

    @Override public GridTuple3<String, Boolean, String> call() throws Exception {
        InetAddress addr = InetAddress.getByName(spec.host());

        if (!addr.isLoopbackAddress() && NetworkInterface.getByInetAddress(addr) == null)
            return new GridTuple3<>(spec.host(), false, "The stand-in grid starts nodes on this machine only.");

        if (spec.configuration() == null)
            return new GridTuple3<>(spec.host(), false, "No configuration to start the node with.");

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            GridNodeLauncher.class.getName(), spec.configuration()).inheritIO().start();

        // A node that fails (no licence, bad configuration) ends its process at once.
        Thread.sleep(Math.min(Math.max(timeout, 1000), 5000));

        return p.isAlive() ? new GridTuple3<String, Boolean, String>(spec.host(), true, null) :
            new GridTuple3<String, Boolean, String>(spec.host(), false, "Node process ended with code " + p.exitValue());
    }
}
