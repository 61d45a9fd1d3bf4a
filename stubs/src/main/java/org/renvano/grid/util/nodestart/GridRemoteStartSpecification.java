/*
 * Stand-in for the grid kernel's specification of nodes to start on a host: where, as whom, how many
 * and with which configuration.
 */
package org.renvano.grid.util.nodestart;

import java.io.File;
import org.jetbrains.annotations.Nullable;

/**
 * Nodes to start on one host.
 */
public class GridRemoteStartSpecification {
    private final String host;

    private final int port;

    private final String username;

    private final String password;

    private final File key;

    private final int nodes;

    private final String ggHome;

    private final String cfg;

    private final String script;

    /** Whether host of this specification resolves. */
    private volatile boolean valid = true;

    public GridRemoteStartSpecification(String host, int port, String username, @Nullable String password,
        @Nullable File key, int nodes, @Nullable String ggHome, @Nullable String cfg, @Nullable String script) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.key = key;
        this.nodes = nodes;
        this.ggHome = ggHome;
        this.cfg = cfg;
        this.script = script;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public String username() {
        return username;
    }

    @Nullable public String password() {
        return password;
    }

    @Nullable public File key() {
        return key;
    }

    /** @return Key file name, {@code null} if none. */
    @Nullable public String keyName() {
        return key == null ? null : key.getName();
    }

    public int nodes() {
        return nodes;
    }

    @Nullable public String ggHome() {
        return ggHome;
    }

    @Nullable public String configuration() {
        return cfg;
    }

    /** @return Configuration file name, {@code null} if none. */
    @Nullable public String configurationName() {
        return cfg == null ? null : new File(cfg).getName();
    }

    @Nullable public String script() {
        return script;
    }

    /**
     * @return Whether host of this specification resolves.
     */
    public boolean valid() {
        return valid;
    }

    /**
     * @param valid Whether host of this specification resolves.
     */
    public void valid(boolean valid) {
        this.valid = valid;
    }
}
