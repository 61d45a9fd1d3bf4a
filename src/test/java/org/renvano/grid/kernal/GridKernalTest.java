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
import org.renvano.grid.product.GridProductLicenseException;
import org.renvano.grid.resources.GridInstanceResource;

import static org.junit.Assert.*;

/**
 * Grid nodes of the stand-in kernel: tasks on several nodes, and the licence step at start.
 */
public class GridKernalTest {
    @After public void tearDown() {
        GridClientFactory.stopAll();

        GridFactory.stopAll(true);

        GridTestLicence.uninstall();
    }

    /** Job that answers with the name of the grid it runs on. */
    private static class NameJob extends GridComputeJobAdapter {
        @GridInstanceResource private Grid grid;

        @Override public Object execute() {
            return grid.name();
        }
    }

    /** Task with one job per node. */
    private static class NamesTask extends GridComputeTaskAdapter<Void, Set<String>> {
        @Override public Map<? extends GridComputeJob, GridNode> map(List<GridNode> subgrid, Void arg) {
            Map<GridComputeJob, GridNode> map = new HashMap<>();

            for (GridNode n : subgrid)
                map.put(new NameJob(), n);

            return map;
        }

        @Override public Set<String> reduce(List<GridComputeJobResult> results) {
            Set<String> res = new TreeSet<>();

            for (GridComputeJobResult r : results)
                res.add(r.<String>getData());

            return res;
        }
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

            assertEquals(n.nodeId().equals(g1.localNode().id()), n.connectable());
        }

        assertEquals(new TreeSet<>(java.util.Arrays.asList(g1.localNode().id(), g2.localNode().id())), ids);
        assertTrue(client.connected());

        Set<String> res = client.compute().execute(NamesTask.class.getName(), null);

        assertEquals(new TreeSet<>(java.util.Arrays.asList("node-1", "node-2")), res);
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

        GridEx g1 = (GridEx)GridFactory.start(cfg1);
        GridEx g2 = (GridEx)GridFactory.start(cfg2);

        g1.<Integer, Person>cachex("people").put(1, new Person("Ann", 40));
        g1.<Integer, Person>cachex("people").put(2, new Person("Bob", 20));
        g2.<Integer, Person>cachex("people").put(3, new Person("Cid", 35));

        org.renvano.grid.cache.query.GridCacheQueryFuture<List<?>> fut = g1.cachex("people").queries()
            .createSqlFieldsQuery("select name, _key from Person where age > 30 order by name", true)
            .projection(g1).execute();

        List<org.renvano.grid.kernal.processors.cache.query.GridQueryFieldMetadata> meta =
            ((org.renvano.grid.kernal.processors.cache.query.GridCacheQueryMetadataAware)fut).metadata().get();

        assertEquals("PERSON", meta.get(0).typeName());
        assertEquals("NAME", meta.get(0).fieldName());

        assertEquals(java.util.Arrays.asList("Ann", 1), fut.next());
        assertEquals(java.util.Arrays.asList("Cid", 3), fut.next());
        assertNull(fut.next());

        // A failing query fails the future and gives no metadata.
        fut = g1.cachex("people").queries().createSqlFieldsQuery("select nothing from Person", true).execute();

        assertNull(((org.renvano.grid.kernal.processors.cache.query.GridCacheQueryMetadataAware)fut).metadata().get());

        try {
            fut.next();

            fail();
        }
        catch (org.renvano.grid.GridRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NOTHING"));
        }
    }

    @Test public void testNodeWithoutLicenceFileRefusesToStart() throws Exception {
        File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-dir-" + System.nanoTime() +
            "/renvano-license.xml");

        GridConfiguration cfg = config("unlicensed");

        cfg.setLicenseUrl(missing.toURI().toString());

        try {
            GridFactory.start(cfg);

            fail("Node started without a licence.");
        }
        catch (GridProductLicenseException e) {
            assertEquals("License file not found: " + missing.getAbsolutePath(), e.getMessage());
        }

        assertNull(GridFactory.grid("unlicensed"));
    }
}
