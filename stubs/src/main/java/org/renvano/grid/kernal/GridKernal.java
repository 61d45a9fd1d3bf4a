/*
 * Stand-in for the grid kernel: one grid node started in this JVM. start() builds the node's context, creates the
 * licence processor and the processors and managers that the configuration enables, starts them, joins the
 * topology and calls onKernalStart on each; a failure on the way (a refused licence, say) stops the node again and
 * is thrown to the caller with the component's own message.
 */
package org.renvano.grid.kernal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.renvano.grid.Grid;
import org.renvano.grid.GridEvents;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridProjection;
import org.renvano.grid.GridScheduler;
import org.renvano.grid.events.GridEvent;
import org.renvano.grid.ggfs.GridGgfs;
import org.renvano.grid.lang.GridPredicate;
import org.renvano.grid.product.GridProductLicense;
import org.renvano.grid.streamer.GridStreamer;
import org.renvano.grid.util.future.GridFinishedFuture;
import org.renvano.grid.util.lang.GridTuple3;
import org.renvano.grid.GridLocalEventListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import org.renvano.grid.GridConfiguration;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFactory;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.dr.GridDr;
import org.renvano.grid.kernal.managers.authentication.ent.GridEntAuthenticationManager;
import org.renvano.grid.kernal.managers.communication.GridIoManager;
import org.renvano.grid.kernal.managers.discovery.GridDiscoveryManager;
import org.renvano.grid.kernal.managers.eventstorage.GridEventStorageManager;
import org.renvano.grid.kernal.managers.securesession.ent.GridEntSecureSessionManager;
import org.renvano.grid.kernal.managers.security.ent.GridEntSecurityManager;
import org.renvano.grid.kernal.processors.cache.GridCacheAdapter;
import org.renvano.grid.kernal.processors.cache.GridCacheProcessor;
import org.renvano.grid.kernal.processors.email.GridEmailProcessor;
import org.renvano.grid.kernal.processors.mongo.GridMongoProcessor;
import org.renvano.grid.kernal.processors.license.ent.GridEntLicenseProcessor;
import org.renvano.grid.kernal.processors.license.ent.GridLicenseProcessor;
import org.renvano.grid.kernal.processors.rest.GridRestProcessor;
import org.renvano.grid.kernal.processors.task.GridTaskProcessor;
import org.renvano.grid.lang.GridClosure;
import org.renvano.grid.logger.GridJavaLogger;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.jdk.GridJdkMarshaller;
import org.renvano.grid.product.GridProduct;
import org.renvano.grid.product.GridProductLicenseException;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.util.GridUtils;
import org.jetbrains.annotations.Nullable;

public class GridKernal extends GridProjectionImpl implements GridEx {
    /** Makes the node's licence processor. */
    static volatile GridClosure<GridKernalContext, GridLicenseProcessor> licProcFactory =
        new GridClosure<GridKernalContext, GridLicenseProcessor>() {
            @Override public GridLicenseProcessor apply(GridKernalContext ctx) {
                return new GridEntLicenseProcessor(ctx);
            }
        };

    private final GridConfiguration cfg;

    private GridKernalContext ctx;

    private GridNodeImpl locNode;

    private GridProduct product;

    /** Period of the licence check while the node runs. */
    private static final long LIC_CHECK_FREQ = 60 * 1000;

    /** Components, in start order. */
    private final List<GridComponent> comps = new ArrayList<>();

    /** Number of started components. */
    private int started;

    private boolean stopped;

    /** Runs the licence check while the node runs. */
    private ScheduledExecutorService licTimer;

    public GridKernal(GridConfiguration cfg) {
        this.cfg = cfg;
    }

    /** Starts the node. */
    public void start() throws GridException {
        if (cfg.getMarshaller() == null)
            cfg.setMarshaller(new GridJdkMarshaller());

        if (cfg.getGridLogger() == null)
            cfg.setGridLogger(new GridJavaLogger());

        if (cfg.getMBeanServer() == null)
            cfg.setMBeanServer(java.lang.management.ManagementFactory.getPlatformMBeanServer());

        if (cfg.getRenvanoHome() != null)
            GridUtils.setRenvanoHome(cfg.getRenvanoHome());

        final String gridName = cfg.getGridName();

        ExecutorService exec = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new GridThread(gridName, "pub", r);

                t.setDaemon(true);

                return t;
            }
        });

        // The node's public pool is the configuration's executor service where none is set (its
        // thread counts are what the Mongo processor's metrics report); a stopped node clears it.
        if (cfg.getExecutorService() == null || cfg.getExecutorService().isShutdown())
            cfg.setExecutorService(exec);

        GridLogger log = cfg.getGridLogger();

        ctx = new GridKernalContext(this, cfg, log, exec);

        Map<String, Object> attrs = new HashMap<>();

        if (cfg.getUserAttributes() != null)
            attrs.putAll(cfg.getUserAttributes());

        attrs.put(GridUtils.ATTR_MACS, GridUtils.allLocalMACs());
        // This stub always reports the loopback address as the node's IPs, unlike the kernel,
        // which lists the addresses of the host's network interfaces.
        attrs.put("org.renvano.ips", "127.0.0.1");
        attrs.put("org.renvano.phy.ram", GridUtils.totalPhysicalMemory());
        attrs.put("org.renvano.build.ver", GridProductImpl.VER);
        attrs.put("org.renvano.restart.enabled", String.valueOf(isRestartEnabled()));

        if (cfg.getSecurityCredentials() != null)
            attrs.put(GridUtils.ATTR_SECURITY_CREDENTIALS, cfg.getSecurityCredentials());

        for (String prop : new String[] {"os.name", "os.arch", "os.version", "java.version", "java.vm.name"})
            attrs.put(prop, System.getProperty(prop));

        locNode = new GridNodeImpl(this, cfg.getNodeId() != null ? cfg.getNodeId() : UUID.randomUUID(), attrs);

        product = new GridProductImpl(ctx);

        ctx.evtMgr = new GridEventStorageManager(ctx);
        ctx.discoMgr = new GridDiscoveryManager(ctx);
        ctx.ioMgr = new GridIoManager(ctx);
        ctx.emailProc = new GridEmailProcessor(ctx);
        ctx.licProc = licProcFactory.apply(ctx);
        ctx.cacheProc = new GridCacheProcessor(ctx);
        ctx.taskProc = new GridTaskProcessor(ctx);

        if (ctx.licProc instanceof GridComponent)
            comps.add((GridComponent)ctx.licProc);

        comps.add(ctx.cacheProc);
        comps.add(ctx.taskProc);

        if (cfg.getRestTcpPort() > 0)
            comps.add(new GridRestProcessor(ctx));

        addComponents(ctx, comps);

        boolean joined = false;

        try {
            for (GridComponent c : comps) {
                c.start();

                started++;
            }

            for (GridComponent c : comps)
                c.addAttributes(attrs);

            locNode.order(GridDiscoveryManager.nextOrder());

            ctx.discovery().authenticate(attrs);

            ctx.discovery().join();

            joined = true;

            for (GridComponent c : comps)
                c.onKernalStart();

            if (ctx.license() != null)
                ctx.license().ackLicense();

            scheduleLicenseCheck();
        }
        catch (GridException | RuntimeException e) {
            GridUtils.error(log, "Failed to start grid: " + e.getMessage(), e instanceof GridException ? null : e);

            if (joined)
                ctx.discovery().leave();

            stopComponents(true);

            exec.shutdownNow();

            throw e;
        }

        if (log.isInfoEnabled())
            log.info("Grid node started [name=" + gridName + ", id=" + locNode.id() + ']');
    }

    /** Checks the licence every minute; a licence that fails the check (grace period over) stops the node. */
    private void scheduleLicenseCheck() {
        licTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new GridThread(cfg.getGridName(), "license-checker", r);

                t.setDaemon(true);

                return t;
            }
        });

        licTimer.scheduleAtFixedRate(new Runnable() {
            @Override public void run() {
                try {
                    ctx.license().checkLicense();
                }
                catch (GridProductLicenseException e) {
                    GridUtils.error(ctx.log(), "Grid node stops, license check failed: " + e.getMessage());

                    licTimer.shutdown();

                    new Thread(new Runnable() {
                        @Override public void run() {
                            if (!GridFactory.stop(cfg.getGridName(), GridKernal.this, true))
                                GridKernal.this.stop(true);
                        }
                    }).start();
                }
            }
        }, LIC_CHECK_FREQ, LIC_CHECK_FREQ, TimeUnit.MILLISECONDS);
    }

    /**
     * Adds the processors and managers that the configuration enables, created here in start order (after the
     * licence, cache and task processors).
     */
    private static void addComponents(GridKernalContext ctx, List<GridComponent> comps) throws GridException {
        addDrProcessor(ctx, comps);

        addSecurityManagers(ctx, comps);

        if (ctx.config().getMongoConfiguration() != null)
            comps.add(ctx.mongoProc = new GridMongoProcessor(ctx));
    }

    /** Class of the DR processor. */
    private static final String DR_PROC_CLS = "org.renvano.grid.kernal.processors.dr.ent.GridEntDrProcessor";

    /**
     * Adds the DR processor when the node is a DR sender or receiver hub or has a DR sender cache. It goes before
     * the cache processor, so the caches stop replicating before the hubs stop.
     */
    private static void addDrProcessor(GridKernalContext ctx, List<GridComponent> comps) throws GridException {
        GridConfiguration cfg = ctx.config();

        boolean dr = cfg.getDrSenderHubConfiguration() != null || cfg.getDrReceiverHubConfiguration() != null;

        if (cfg.getCacheConfiguration() != null)
            for (GridCacheConfiguration ccfg : cfg.getCacheConfiguration())
                dr |= ccfg.getDrSenderConfiguration() != null;

        if (!dr)
            return;

        try {
            Object proc = Class.forName(DR_PROC_CLS).getConstructor(GridKernalContext.class).newInstance(ctx);

            comps.add(comps.indexOf(ctx.cacheProc), (GridComponent)proc);

            ctx.dr = (GridDr)proc.getClass().getMethod("dr").invoke(proc);
        }
        catch (ReflectiveOperationException e) {
            throw new GridException("Data center replication is not available in this build.", e);
        }
    }

    /**
     * Adds the authentication and security managers when the configuration sets an authentication SPI, and the
     * secure session manager when it sets a secure session SPI.
     */
    private static void addSecurityManagers(GridKernalContext ctx, List<GridComponent> comps) {
        if (ctx.config().getAuthenticationSpi() != null) {
            comps.add(ctx.authMgr = new GridEntAuthenticationManager(ctx));
            comps.add(ctx.secMgr = new GridEntSecurityManager(ctx));
        }

        if (ctx.config().getSecureSessionSpi() != null)
            comps.add(ctx.secSesMgr = new GridEntSecureSessionManager(ctx));
    }

    /** Stops the node. */
    public void stop(boolean cancel) {
        synchronized (this) {
            if (stopped)
                return;

            stopped = true;
        }

        if (licTimer != null)
            licTimer.shutdownNow();

        for (int i = comps.size() - 1; i >= 0; i--)
            comps.get(i).onKernalStop(cancel, !cancel);

        ctx.discovery().leave();

        stopComponents(cancel);

        ctx.executor().shutdown();

        try {
            if (!cancel)
                ctx.executor().awaitTermination(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }

        ctx.executor().shutdownNow();

        if (cfg.getExecutorService() == ctx.executor())
            cfg.setExecutorService(null);

        if (ctx.log().isInfoEnabled())
            ctx.log().info("Grid node stopped [name=" + cfg.getGridName() + ", id=" + locNode.id() + ']');
    }

    private void stopComponents(boolean cancel) {
        for (int i = started - 1; i >= 0; i--)
            try {
                comps.get(i).stop(cancel, !cancel);
            }
            catch (GridException | RuntimeException e) {
                GridUtils.error(ctx.log(), "Failed to stop component (ignoring): " + comps.get(i), e);
            }
    }

    public GridKernalContext context() {
        return ctx;
    }

    @Nullable @Override public org.renvano.grid.mongo.GridMongo mongo() {
        return ctx.mongo() != null ? ctx.mongo().mongoApi() : null;
    }

    /** @return DR facade; a node that runs no DR processor has one that holds no DR cache or hub. */
    @Nullable @Override public GridDr dr() {
        return ctx.dr() != null ? ctx.dr() : GridNoDr.INSTANCE;
    }

    @Nullable @Override public String name() {
        return cfg.getGridName();
    }

    @Override public GridRichNode localNode() {
        return locNode;
    }

    @Override public GridConfiguration configuration() {
        return cfg;
    }

    @Override public GridProduct product() {
        return product;
    }

    @Nullable @Override public <K, V> GridCache<K, V> cache(@Nullable String name) {
        return ctx.cache().cache(name);
    }

    @Nullable @Override public <K, V> GridCacheAdapter<K, V> cachex(@Nullable String name) {
        return ctx.cache().internalCache(name);
    }

    @Override public Collection<GridCache<?, ?>> caches() {
        return ctx.cache().caches();
    }

    @Override public String toString() {
        return "GridKernal [name=" + name() + ", id=" + (locNode == null ? null : locNode.id()) + ']';
    }

    /** Values that this node keeps for its jobs. */
    private final ConcurrentMap<Object, Object> nodeLoc = new ConcurrentHashMap<>();

    /** Runs scheduled closures of this node. */
    private final ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "grid-scheduler-" + cfg.getGridName());

            t.setDaemon(true);

            return t;
        }
    });

    @Override public GridEvents events() {
        return new GridEvents() {
            @Override public Collection<GridEvent> localQuery(GridPredicate<? super GridEvent> p) {
                Collection<GridEvent> res = new ArrayList<>();

                for (org.renvano.grid.GridEvent e : ctx.event().localEvents(null))
                    if (e instanceof GridEvent && (p == null || p.apply((GridEvent)e)))
                        res.add((GridEvent)e);

                return res;
            }

            @Override public void enableLocal(int[] types) {
                ctx.event().enableLocal(types);
            }

            @Override public void disableLocal(int[] types) {
                ctx.event().disableLocal(types);
            }

            @Override public void localListen(final GridPredicate<? super GridEvent> lsnr, int... types) {
                ctx.event().addLocalEventListener(listener(lsnr), types);
            }

            @Override public void stopLocalListen(GridPredicate<? super GridEvent> lsnr, int... types) {
                ctx.event().removeLocalEventListener(listener(lsnr), types);
            }
        };
    }

    /** Local listeners made from predicates, so that the same predicate stops the same listener. */
    private final ConcurrentMap<Object, GridLocalEventListener> lsnrs = new ConcurrentHashMap<>();

    /** @return Local listener that calls the predicate on events of the newer event type. */
    private GridLocalEventListener listener(final GridPredicate<? super GridEvent> p) {
        GridLocalEventListener l = lsnrs.get(p);

        if (l == null) {
            lsnrs.putIfAbsent(p, new GridLocalEventListener() {
                @Override public void onEvent(org.renvano.grid.GridEvent evt) {
                    if (evt instanceof GridEvent)
                        p.apply((GridEvent)evt);
                }
            });

            l = lsnrs.get(p);
        }

        return l;
    }

    @Override public <K, V> ConcurrentMap<K, V> nodeLocalMap() {
        return (ConcurrentMap<K, V>)nodeLoc;
    }

    @Override public GridScheduler scheduler() {
        return new GridScheduler() {
            @Override public void scheduleLocal(final Runnable job, String ptrn) {
                long delay = 0;
                int cnt = 1;

                Matcher m = Pattern.compile("^\\{\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\}").matcher(ptrn);

                if (m.find()) {
                    delay = Long.parseLong(m.group(1));
                    cnt = Integer.parseInt(m.group(2));
                }

                // This stub reads only a leading {delay, count} prefix and ignores the cron part
                // of the pattern, unlike the kernel, which schedules by the cron pattern: "{10, 3}
                // * * * * *" runs the job at 10, 70 and 130 seconds, and a pattern without the
                // prefix runs it once at once.
                for (int i = 0; i < cnt; i++)
                    sched.schedule(job, delay + 60L * i, TimeUnit.SECONDS);
            }
        };
    }

    @Override public GridLogger log() {
        return ctx.log();
    }

    @Override public <K, V> Collection<GridCache<K, V>> cachesx(GridPredicate<? super GridCache<?, ?>>... p) {
        Collection<GridCache<K, V>> res = new ArrayList<>();

        for (GridCache<?, ?> c : caches()) {
            boolean ok = true;

            if (p != null)
                for (GridPredicate<? super GridCache<?, ?>> p0 : p)
                    ok &= p0 == null || p0.apply(c);

            if (ok)
                res.add((GridCache<K, V>)c);
        }

        return res;
    }

    @Override public boolean allEventsUserRecordable(int[] types) {
        for (int t : types)
            if (!ctx.event().isRecordable(t))
                return false;

        return true;
    }

    @Override public boolean pingNode(UUID nid) {
        return ctx.discovery().pingNode(nid);
    }

    @Override public GridProjection forHost(GridNode node) {
        final Object macs = node.attribute(GridUtils.ATTR_MACS);

        return forPredicate(new GridPredicate<GridNode>() {
            @Override public boolean apply(GridNode n) {
                return macs != null && macs.equals(n.attribute(GridUtils.ATTR_MACS));
            }
        });
    }

    /**
     * Starts nodes from the hosts' configurations in this JVM, up to each host's number of nodes (with restart,
     * the host's nodes are stopped first); hosts of other machines are refused.
     */
    @Override public GridFuture<Collection<GridTuple3<String, Boolean, String>>> startNodes(
        Collection<Map<String, Object>> hosts, @Nullable Map<String, Object> dflts, boolean restart, int timeout,
        int maxConn) throws GridException {
        // This stub ignores timeout and maxConn and opens no connections, unlike the kernel, which
        // connects to each host to start node processes there.
        Collection<GridTuple3<String, Boolean, String>> res = new ArrayList<>();

        // Nodes already running on this machine, as the console counts them.
        Collection<UUID> running = new ArrayList<>();

        for (GridNode n : forHost(locNode).nodes())
            running.add(n.id());

        for (Map<String, Object> h : hosts) {
            Map<String, Object> spec = new HashMap<>();

            if (dflts != null)
                spec.putAll(dflts);

            spec.putAll(h);

            String host = String.valueOf(spec.get("host"));

            boolean loc;

            try {
                InetAddress addr = InetAddress.getByName(host);

                loc = addr.isLoopbackAddress() || NetworkInterface.getByInetAddress(addr) != null;
            }
            catch (IOException e) {
                loc = false;
            }

            if (!loc) {
                res.add(new GridTuple3<>(host, false, "The stand-in grid starts nodes on this machine only."));

                continue;
            }

            Object cfgPath = spec.get("cfg");

            if (restart)
                stopNodes(running);

            // The stub counts the node total per host against this machine's running nodes: with
            // "nodes" 3, 1 already running and no restart, 2 nodes start here, and with restart
            // all 3 start after the running ones stop.
            int nodes = (spec.get("nodes") == null ? 1 : Integer.parseInt(String.valueOf(spec.get("nodes")))) -
                (restart ? 0 : running.size());

            for (int i = 0; i < nodes; i++)
                try {
                    GridConfiguration c = GridFactory.loadConfiguration(String.valueOf(cfgPath));

                    c.setGridName((c.getGridName() == null ? "node" : c.getGridName()) + "-" + UUID.randomUUID());

                    GridFactory.start(c);

                    res.add(new GridTuple3<>(host, true, null));
                }
                catch (GridException e) {
                    res.add(new GridTuple3<>(host, false, e.getMessage()));
                }
        }

        // This stub starts every node in this JVM before returning, so the future is already
        // finished, unlike the kernel, whose future completes as the nodes on the hosts start.
        return new GridFinishedFuture<>(res);
    }

    /** @return Running nodes of this JVM with the given ids. */
    private static Collection<Grid> grids(Collection<UUID> nids) {
        Collection<Grid> res = new ArrayList<>();

        for (Grid g : GridFactory.allGrids())
            if (nids.contains(g.localNode().id()))
                res.add(g);

        return res;
    }

    @Override public void stopNodes(Collection<UUID> nids) {
        for (Grid g : grids(nids))
            GridFactory.stop(g.name(), true);
    }

    @Override public void restartNodes(Collection<UUID> nids) throws GridException {
        for (Grid g : grids(nids)) {
            GridFactory.stop(g.name(), true);

            GridFactory.start(g.configuration());
        }
    }

    /** @return Whether this node's process has a success file (the node command's nodes, one a process). */
    @Override public boolean isRestartEnabled() {
        return System.getProperty("RENVANO_SUCCESS_FILE") != null;
    }

    @Override public boolean isJmxRemoteEnabled() {
        return System.getProperty("com.sun.management.jmxremote") != null;
    }

    @Nullable @Override public GridProductLicense license() {
        return product.license();
    }

    @Override public long licenseGracePeriodLeft() {
        return ctx.license() == null ? 0 : ctx.license().gracePeriodLeft();
    }

    @Override public void resetMetrics() {
        ((GridNodeMetricsImpl)locNode.metrics()).reset();
    }

    @Nullable @Override public GridGgfs ggfs(String name) {
        return ctx.ggfs().ggfs(name);
    }

    /** Streamers of the node, made when first asked for. */
    private org.renvano.grid.kernal.processors.streamer.GridStreamProcessor streamProc;

    /** Guards {@link #streamProc}. */
    private final Object streamLock = new Object();

    @Nullable @Override public GridStreamer streamer(String name) {
        org.renvano.grid.kernal.processors.streamer.GridStreamProcessor p;

        synchronized (streamLock) {
            if (streamProc == null)
                streamProc = new org.renvano.grid.kernal.processors.streamer.GridStreamProcessor(cfg);

            p = streamProc;
        }

        return p.streamer(name);
    }
}
