/*
 * Starts one or two grid nodes in the same JVM and checks what they do together: a task maps one
 * job per node and reduces the node names, a REST client reaches the grid over loopback, a
 * cancelled task stops its jobs, an SQL fields query runs over a shared cache, and a node without
 * a licence file fails to start. Every test but the last installs the test licence before starting
 * nodes, and tearDown undoes all of it afterwards. Jobs learn their node through the injected
 * Grid, so results show where each job ran.
 */
package org.renvano.grid.kernal;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.renvano.client.GridClient;
import org.renvano.client.GridClientConfiguration;
import org.renvano.client.GridClientFactory;
import org.renvano.client.GridClientNode;
import org.renvano.grid.Grid;
import org.renvano.grid.GridConfiguration;
import org.renvano.grid.GridFactory;
import org.renvano.grid.GridNode;
import org.renvano.grid.compute.GridComputeJob;
import org.renvano.grid.compute.GridComputeJobAdapter;
import org.renvano.grid.compute.GridComputeJobResult;
import org.renvano.grid.compute.GridComputeTaskAdapter;
import org.renvano.grid.compute.GridComputeTaskFuture;
import org.renvano.grid.events.GridJobEvent;
import org.renvano.grid.events.GridTaskEvent;
import org.renvano.grid.product.GridProductLicenseException;
import org.renvano.grid.resources.GridInstanceResource;

import static org.junit.Assert.*;
import static org.renvano.grid.GridEventType.*;

/**
 * Grid nodes of the stand-in kernel: tasks on several nodes, and the licence step at start.
 */
public class GridKernalTest {
    /**
     * Order matters: clients stop before the nodes they connect to, then all nodes, then the
     * licence, so the next test begins with no nodes, clients or licence.
     */
    @After public void tearDown() {
        GridClientFactory.stopAll();

        GridFactory.stopAll(true);

        GridTestLicence.uninstall();
    }

    /** Job that answers with the name of the grid it runs on. */
    private static class NameJob extends GridComputeJobAdapter {
        /**
         * Injected on the node that runs the job, so the name returned is that node's name rather
         * than the caller's.
         */
        @GridInstanceResource private Grid grid;

        @Override public Object execute() {
            return grid.name();
        }
    }

    /** Task with one job per node. */
    private static class NamesTask extends GridComputeTaskAdapter<Void, Set<String>> {
        /**
         * The subgrid holds only the nodes of the projection the task runs on, which is why
         * forRemotes() yields a single job on node-2.
         */
        @Override public Map<? extends GridComputeJob, GridNode> map(List<GridNode> subgrid, Void arg) {
            Map<GridComputeJob, GridNode> map = new HashMap<>();

            for (GridNode n : subgrid)
                map.put(new NameJob(), n);

            return map;
        }

        /**
         * A TreeSet sorts and drops duplicates, so the result equals the expected set whatever
         * order the job results arrive in, e.g. {"node-1", "node-2"} for two nodes.
         */
        @Override public Set<String> reduce(List<GridComputeJobResult> results) {
            Set<String> res = new TreeSet<>();

            for (GridComputeJobResult r : results)
                res.add(r.<String>getData());

            return res;
        }
    }

    /** Job that runs until it is cancelled (or ten seconds). */
    private static class WaitJob extends GridComputeJobAdapter {
        /**
         * Spins with yield until cancelled or until the 10000 ms deadline, so the job stays active
         * long enough for the test to see it running and then cancel it.
         */
        @Override public Object execute() {
            for (long end = System.currentTimeMillis() + 10000; !isCancelled() && System.currentTimeMillis() < end; )
                Thread.yield();

            return null;
        }
    }

    /** Task with one waiting job per node. */
    private static class WaitTask extends GridComputeTaskAdapter<Void, Void> {
        @Override public Map<? extends GridComputeJob, GridNode> map(List<GridNode> subgrid, Void arg) {
            Map<GridComputeJob, GridNode> map = new HashMap<>();

            for (GridNode n : subgrid)
                map.put(new WaitJob(), n);

            return map;
        }

        @Override public Void reduce(List<GridComputeJobResult> results) {
            return null;
        }
    }

    /** @return Types of the node's events of the task session, in order of type. */
    private static List<Integer> sessionEvents(Grid g, final org.renvano.grid.GridUuid sesId) {
        // Keeps only task and job events of the given session from the node's local events, then
        // sorts by type code so the expected lists don't depend on the order events were recorded.
        List<Integer> res = new java.util.ArrayList<>();

        for (org.renvano.grid.events.GridEvent e : g.events().localQuery(null))
            if (e instanceof GridTaskEvent && sesId.equals(((GridTaskEvent)e).taskSessionId()) ||
                e instanceof GridJobEvent && sesId.equals(((GridJobEvent)e).taskSessionId()))
                res.add(e.type());

        Collections.sort(res);

        return res;
    }

    private static GridConfiguration config(String name) {
        GridConfiguration cfg = new GridConfiguration();

        cfg.setGridName(name);

        return cfg;
    }

    @Test public void testTaskRunsOnTwoNodes() throws Exception {
        GridTestLicence.install();

        Grid g1 = GridFactory.start(config("node-1"));
        GridFactory.start(config("node-2"));

        // The two nodes must see each other before the task is mapped, otherwise it would run one
        // job only.
        assertEquals(2, g1.nodes().size());

        Set<String> res = g1.compute().execute(new NamesTask(), null).get(10000);

        assertEquals(new TreeSet<>(java.util.Arrays.asList("node-1", "node-2")), res);

        // A projection limits the task to its nodes.
        assertEquals(new TreeSet<>(java.util.Arrays.asList("node-2")),
            g1.forRemotes().compute().execute(new NamesTask(), null).get(10000));
    }

    @Test public void testClientSeesTopologyAndRunsTasksOverLoopback() throws Exception {
        GridTestLicence.install();

        int port;

        // Port 0 makes the OS pick a free port; the socket closes before node-1 binds that port
        // for REST.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }

        GridConfiguration cfg = config("node-1");

        cfg.setRestTcpPort(port);

        Grid g1 = GridFactory.start(cfg);
        Grid g2 = GridFactory.start(config("node-2"));

        GridClientConfiguration ccfg = new GridClientConfiguration();

        ccfg.setServers(Collections.singleton("localhost/127.0.0.1:" + port));

        GridClient client = GridClientFactory.start(ccfg);

        Set<UUID> ids = new TreeSet<>();

        for (GridClientNode n : client.compute().nodes()) {
            ids.add(n.nodeId());

            // Only node-1 has a REST port set, so it alone is reported as connectable; node-2 is
            // seen only through node-1.
            assertEquals(n.nodeId().equals(g1.localNode().id()), n.connectable());
        }

        assertEquals(new TreeSet<>(java.util.Arrays.asList(g1.localNode().id(), g2.localNode().id())), ids);
        assertTrue(client.connected());

        // The task is named by class, so the node must load NamesTask by name; it still runs one
        // job on each of the two nodes.
        Set<String> res = client.compute().execute(NamesTask.class.getName(), null);

        assertEquals(new TreeSet<>(java.util.Arrays.asList("node-1", "node-2")), res);
    }

    @Test public void testCancelledTaskCancelsItsJobsAndFails() throws Exception {
        GridTestLicence.install();

        Grid g1 = GridFactory.start(config("node-1"));
        Grid g2 = GridFactory.start(config("node-2"));

        GridComputeTaskFuture<Void> fut = g1.compute().execute(new WaitTask(), null);

        // One 5000 ms deadline covers both wait loops below, failing the test if jobs never start
        // or never end.
        long end = System.currentTimeMillis() + 5000;

        // Waits until both jobs are running, so the cancel reaches live jobs on each node and each
        // node counts one cancelled job.
        while (g1.localNode().metrics().getCurrentActiveJobs() + g2.localNode().metrics().getCurrentActiveJobs() < 2) {
            assertTrue(System.currentTimeMillis() < end);

            Thread.sleep(10);
        }

        // Cancelling by session id reaches the jobs on both nodes, not only the local one.
        g1.compute().cancelTask(fut.getTaskSessionId());

        assertTrue(fut.isCancelled());

        // Both jobs stop well before their ten seconds, each cancelled on its node, and the task fails.
        while (g1.localNode().metrics().getTotalCancelledJobs() + g2.localNode().metrics().getTotalCancelledJobs() < 2 ||
            !sessionEvents(g1, fut.getTaskSessionId()).contains(EVT_TASK_FAILED)) {
            assertTrue(System.currentTimeMillis() < end);

            Thread.sleep(10);
        }

        // Once both jobs count as cancelled, neither may still be active.
        assertEquals(0, g1.localNode().metrics().getCurrentActiveJobs() + g2.localNode().metrics().getCurrentActiveJobs());

        // node-1 holds the task's events plus those of its own job; node-2 holds only its job's
        // events. Each cancelled job still records both finished and cancelled.
        assertEquals(java.util.Arrays.asList(EVT_TASK_STARTED, EVT_TASK_FAILED, EVT_JOB_STARTED, EVT_JOB_FINISHED,
            EVT_JOB_CANCELLED), sessionEvents(g1, fut.getTaskSessionId()));
        assertEquals(java.util.Arrays.asList(EVT_JOB_STARTED, EVT_JOB_FINISHED, EVT_JOB_CANCELLED),
            sessionEvents(g2, fut.getTaskSessionId()));
    }

    /** Cache value for SQL. */
    private static class Person {
        private final String name;

        private final int age;

        private Person(String name, int age) {
            this.name = name;
            this.age = age;
        }
    }

    @Test public void testSqlFieldsQueryOverEntriesOfTheProjectionNodes() throws Exception {
        GridTestLicence.install();

        org.renvano.grid.cache.GridCacheConfiguration ccfg = new org.renvano.grid.cache.GridCacheConfiguration();

        ccfg.setName("people");

        GridConfiguration cfg1 = config("node-1");
        GridConfiguration cfg2 = config("node-2");

        cfg1.setCacheConfiguration(ccfg);
        cfg2.setCacheConfiguration(ccfg);

        // The cast gives access to cachex, the cache view used for queries.
        GridEx g1 = (GridEx)GridFactory.start(cfg1);
        GridEx g2 = (GridEx)GridFactory.start(cfg2);

        // Ann and Bob are put through node-1, Cid through node-2; the query must find Cid too.
        g1.<Integer, Person>cachex("people").put(1, new Person("Ann", 40));
        g1.<Integer, Person>cachex("people").put(2, new Person("Bob", 20));
        g2.<Integer, Person>cachex("people").put(3, new Person("Cid", 35));

        org.renvano.grid.cache.query.GridCacheQueryFuture<List<?>> fut = g1.cachex("people").queries()
            .createSqlFieldsQuery("select name, _key from Person where age > 30 order by name", true)
            .projection(g1).execute();

        List<org.renvano.grid.kernal.processors.cache.query.GridQueryFieldMetadata> meta =
            ((org.renvano.grid.kernal.processors.cache.query.GridCacheQueryMetadataAware)fut).metadata().get();

        // The metadata reports type and field names in upper case, not as written in the query.
        assertEquals("PERSON", meta.get(0).typeName());
        assertEquals("NAME", meta.get(0).fieldName());

        // age > 30 keeps Ann (40) and Cid (35) and drops Bob (20); ordered by name that gives
        // [Ann, 1], then [Cid, 3], then null at the end.
        assertEquals(java.util.Arrays.asList("Ann", 1), fut.next());
        assertEquals(java.util.Arrays.asList("Cid", 3), fut.next());
        assertNull(fut.next());

        // A failing query fails the future and gives no metadata.
        fut = g1.cachex("people").queries().createSqlFieldsQuery("select nothing from Person", true).execute();

        // A query that fails gives null metadata instead of throwing.
        assertNull(((org.renvano.grid.kernal.processors.cache.query.GridCacheQueryMetadataAware)fut).metadata().get());

        try {
            fut.next();

            fail();
        }
        catch (org.renvano.grid.GridRuntimeException e) {
            // The error surfaces on next() as a GridRuntimeException naming the unknown column in
            // upper case.
            assertTrue(e.getMessage(), e.getMessage().contains("NOTHING"));
        }
    }

    @Test public void testNodeWithoutLicenceFileRefusesToStart() throws Exception {
        // The directory name carries nanoTime, so the licence file does not exist; this test
        // installs no test licence.
        File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-dir-" + System.nanoTime() +
            "/renvano-license.xml");

        GridConfiguration cfg = config("unlicensed");

        cfg.setLicenseUrl(missing.toURI().toString());

        try {
            GridFactory.start(cfg);

            fail("Node started without a licence.");
        }
        catch (GridProductLicenseException e) {
            // The message carries the absolute path of the missing file.
            assertEquals("License file not found: " + missing.getAbsolutePath(), e.getMessage());
        }

        // A node that fails the licence check is not registered under its grid name.
        assertNull(GridFactory.grid("unlicensed"));
    }
}
