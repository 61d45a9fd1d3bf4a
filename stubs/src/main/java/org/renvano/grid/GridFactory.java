/*
 * Stand-in for the grid kernel's factory: starts and stops named grid nodes in this JVM, from a configuration or
 * from a Spring XML file (loaded with Spring's own XML bean reading; the file holds one GridConfiguration bean).
 */
package org.renvano.grid;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.renvano.grid.kernal.GridKernal;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

public class GridFactory {
    /** Key of the grid without name. */
    private static final String DFLT = "";

    /** Started nodes by name. */
    private static final Map<String, GridKernal> grids = new ConcurrentHashMap<>();

    /** Names of the nodes starting. */
    private static final java.util.Set<String> starting = ConcurrentHashMap.newKeySet();

    private GridFactory() {
        // No-op.
    }

    /** Starts a node with the given configuration. */
    public static Grid start(GridConfiguration cfg) throws GridException {
        String key = cfg.getGridName() == null ? DFLT : cfg.getGridName();

        GridKernal grid = new GridKernal(cfg);

        boolean own = starting.add(key);

        try {
            if (!own || grids.containsKey(key))
                throw new GridException("Grid instance with given name is already started: " + cfg.getGridName());

            grid.start();

            grids.put(key, grid);
        }
        finally {
            if (own)
                starting.remove(key);
        }

        return grid;
    }

    /** Starts a node from a Spring XML file (path or URL). */
    public static Grid start(String springCfgPath) throws GridException {
        return start(loadConfiguration(springCfgPath));
    }

    /** Reads the one GridConfiguration bean of a Spring XML file (path or URL). */
    public static GridConfiguration loadConfiguration(String springCfgPath) throws GridException {
        Resource res;

        try {
            res = new File(springCfgPath).exists() ? new FileSystemResource(springCfgPath) :
                new UrlResource(springCfgPath);
        }
        catch (java.net.MalformedURLException e) {
            throw new GridException("Spring XML configuration path is invalid: " + springCfgPath, e);
        }

        if (!res.exists())
            throw new GridException("Spring XML configuration file not found: " + springCfgPath);

        GenericApplicationContext springCtx = new GenericApplicationContext();

        try {
            new XmlBeanDefinitionReader(springCtx).loadBeanDefinitions(res);

            springCtx.refresh();

            Map<String, GridConfiguration> cfgs = springCtx.getBeansOfType(GridConfiguration.class);

            if (cfgs.size() != 1)
                throw new GridException("Spring XML configuration must hold exactly one grid configuration bean " +
                    "[path=" + springCfgPath + ", found=" + cfgs.size() + ']');

            return cfgs.values().iterator().next();
        }
        catch (BeansException e) {
            throw new GridException("Failed to instantiate Spring XML application context [path=" + springCfgPath +
                ", err=" + e.getMessage() + ']', e);
        }
    }

    /** @return Started node of this name, {@code null} if none. */
    @Nullable public static Grid grid(@Nullable String name) {
        return grids.get(name == null ? DFLT : name);
    }

    /** @return Started node without name, {@code null} if none. */
    @Nullable public static Grid grid() {
        return grid(null);
    }

    public static Collection<Grid> allGrids() {
        return new ArrayList<Grid>(grids.values());
    }

    /** Stops the node of this name; returns {@code false} if there was none. */
    public static boolean stop(@Nullable String name, boolean cancel) {
        GridKernal grid = grids.remove(name == null ? DFLT : name);

        if (grid == null)
            return false;

        grid.stop(cancel);

        return true;
    }

    /** Stops the node of this name if it is this one; returns {@code false} if it is not started. */
    public static boolean stop(@Nullable String name, GridKernal grid, boolean cancel) {
        if (!grids.remove(name == null ? DFLT : name, grid))
            return false;

        grid.stop(cancel);

        return true;
    }

    /** Stops all nodes of this JVM. */
    public static void stopAll(boolean cancel) {
        for (GridKernal g : new ArrayList<>(grids.values()))
            stop(g.name(), cancel);
    }
}
