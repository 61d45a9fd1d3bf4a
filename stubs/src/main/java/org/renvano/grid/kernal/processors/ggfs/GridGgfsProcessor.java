/*
 * Stand-in for the grid kernel's GGFS processor: the GGFS instances a node runs, one per GGFS
 * configuration of the node, each held in memory (GridGgfsImpl); the nodes of one grid share the
 * folders and files of a GGFS of one name. They are made when first asked for.
 */
package org.renvano.grid.kernal.processors.ggfs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.renvano.grid.GridNode;
import org.renvano.grid.ggfs.GridGgfsConfiguration;
import org.renvano.grid.kernal.GridKernal;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.util.GridUtils;

/**
 * GGFS processor.
 */
public class GridGgfsProcessor {
    /** Kernal context, {@code null} for a node without one. */
    private final GridKernalContext ctx;

    /** GGFS contexts by GGFS name. */
    private Map<String, GridGgfsContext> ggfss;

    /** A processor with no GGFS. */
    public GridGgfsProcessor() {
        this(null);
    }

    /** @param ctx Kernal context whose configuration lists the GGFS instances. */
    public GridGgfsProcessor(GridKernalContext ctx) {
        this.ctx = ctx;
    }

    /** @return GGFS contexts by name. */
    private Map<String, GridGgfsContext> ggfss() {
        // One lock for all nodes: a node reads the GGFS instances of the grid's other nodes.
        synchronized (GridGgfsProcessor.class) {
            if (ggfss == null) {
                ggfss = new LinkedHashMap<>();

                GridGgfsConfiguration[] cfgs = ctx == null ? null : ctx.config().getGgfsConfiguration();

                if (cfgs != null) {
                    // Profiler logs of the host's nodes: <home>/work/ggfs/log, where one node reads them all.
                    String logDir = new File(GridUtils.getRenvanoHome(), "work/ggfs/log").getAbsolutePath();

                    for (GridGgfsConfiguration cfg : cfgs) {
                        final GridGgfsEx ggfs = new GridGgfsImpl(cfg, logDir, peer(cfg.getName()));

                        ggfss.put(cfg.getName(), new GridGgfsContext() {
                            @Override public GridGgfsEx ggfs() {
                                return ggfs;
                            }

                            @Override public GridGgfsServerManager server() {
                                // The stand-in's GGFS opens no IPC or management endpoint.
                                return new GridGgfsServerManager() {
                                    @Override public Collection<Endpoint> endpoints() {
                                        return Collections.emptyList();
                                    }
                                };
                            }
                        });
                    }
                }
            }

            return ggfss;
        }
    }

    /** @return GGFS of this name that another node of the grid already runs, {@code null} if none. */
    @Nullable private GridGgfsImpl peer(String name) {
        for (GridNode n : ctx.discovery().remoteNodes()) {
            GridKernal k = ctx.discovery().kernal(n.id());

            Map<String, GridGgfsContext> m = k == null ? null : k.context().ggfs().ggfss;

            if (m != null && m.get(name) != null)
                return (GridGgfsImpl)m.get(name).ggfs();
        }

        return null;
    }

    /** @return Contexts of the GGFS instances of the node. */
    public Collection<GridGgfsContext> ggfsContexts() {
        return new ArrayList<>(ggfss().values());
    }

    /**
     * @param name GGFS name.
     * @return GGFS of that name, {@code null} if the node runs none.
     */
    @Nullable public GridGgfsEx ggfs(String name) {
        GridGgfsContext c = ggfss().get(name);

        return c == null ? null : c.ggfs();
    }
}
