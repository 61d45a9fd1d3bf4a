/*
 * Replicates cache updates from data center 1 to data center 2 over a loopback port, with every
 * node started in one JVM behind the test licence. The sender node's caches carry a DR sender
 * configuration, and its sender hub connects to the receiver hub listening on the port picked in
 * setUp; a separate data node of data center 1 can also feed that hub. Tests write to sender
 * caches and then poll the receiver caches through await and awaitValue, since delivery is
 * asynchronous. Once values arrive they compare the sender and receiver hub metrics and the cache
 * metrics, and they exercise pause, resume, state transfer, a receiver restart and a cache the
 * receiver lacks.
 */
package org.renvano.grid.kernal.processors.dr;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.renvano.grid.Grid;
import org.renvano.grid.GridConfiguration;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFactory;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.cache.GridCacheMode;
import org.renvano.grid.dr.GridDr;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheConfiguration;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConnectionConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubOutMetrics;
import org.renvano.grid.kernal.GridKernal;
import org.renvano.grid.kernal.GridTestLicence;
import org.renvano.grid.marshaller.GridMarshaller;

import static org.junit.Assert.*;

/**
 * Data center replication between a sender data center (ID 1: a node with a DR sender cache and a sender hub) and a
 * receiver data center (ID 2: a node with a receiver hub), over a loopback port.
 */
public class GridDrReplicationTest {
    /** Receiver hub port. */
    private int port;

    @Before public void setUp() throws Exception {
        // Installed before any node starts so nodes need no licence file.
        GridTestLicence.install();

        // Binding port 0 and closing the socket yields a free port for the receiver hub; the field
        // is kept so a restarted receiver listens on the same port the sender hub still targets.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
    }

    @After public void tearDown() {
        // Cancels and stops every node this test started, before the licence processor is
        // restored.
        GridFactory.stopAll(true);

        GridTestLicence.uninstall();
    }

    private static GridCacheConfiguration cache(String name, boolean snd) {
        GridCacheConfiguration cfg = new GridCacheConfiguration();

        cfg.setName(name);
        // Every cache here is REPLICATED, on both the sender and the receiver side.
        cfg.setCacheMode(GridCacheMode.REPLICATED);

        // Only sender-side caches get a DR sender configuration; the receiver's cache of the same
        // name has none, which is what the state-transfer listing test depends on.
        if (snd) {
            GridDrSenderCacheConfiguration sndCfg = new GridDrSenderCacheConfiguration();

            // Frequent batch sending keeps the polling waits short.
            sndCfg.setBatchSendFrequency(100);

            cfg.setDrSenderConfiguration(sndCfg);
        }

        return cfg;
    }

    private Grid startReceiver() throws Exception {
        GridConfiguration cfg = new GridConfiguration();

        cfg.setGridName("dc2-receiver");
        cfg.setDataCenterId((byte)2);
        cfg.setCacheConfiguration(cache("replicated", false));

        GridDrReceiverHubConfiguration hubCfg = new GridDrReceiverHubConfiguration();

        hubCfg.setLocalInboundHost("127.0.0.1");
        // The receiver hub listens on the loopback port chosen in setUp.
        hubCfg.setLocalInboundPort(port);
        hubCfg.setFlushFrequency(100);

        cfg.setDrReceiverHubConfiguration(hubCfg);

        return GridFactory.start(cfg);
    }

    private Grid startSender(String... caches) throws Exception {
        GridConfiguration cfg = new GridConfiguration();

        cfg.setGridName("dc1-sender");
        cfg.setDataCenterId((byte)1);

        GridCacheConfiguration[] ccfgs = new GridCacheConfiguration[caches.length];

        // Each named cache becomes a DR sender cache, and the hub below is given the same names so
        // it replicates exactly these caches.
        for (int i = 0; i < caches.length; i++)
            ccfgs[i] = cache(caches[i], true);

        cfg.setCacheConfiguration(ccfgs);

        GridDrSenderHubConnectionConfiguration connCfg = new GridDrSenderHubConnectionConfiguration();

        // The connection targets data center 2, which is the ID the receiver node carries, and
        // metrics are looked up by that ID below.
        connCfg.setDataCenterId((byte)2);
        connCfg.setReceiverHubAddresses(new String[] {"127.0.0.1:" + port});

        GridDrSenderHubConfiguration hubCfg = new GridDrSenderHubConfiguration();

        hubCfg.setCacheNames(caches);
        hubCfg.setConnectionConfiguration(new GridDrSenderHubConnectionConfiguration[] {connCfg});
        // Short health-check and reconnect settings let the sender notice a restarted receiver
        // quickly.
        hubCfg.setHealthCheckFrequency(100);
        hubCfg.setReconnectOnFailureTimeout(200);

        cfg.setDrSenderHubConfiguration(hubCfg);

        return GridFactory.start(cfg);
    }

    /** A data node of the sender data center: the DR sender cache, no hub. */
    private static Grid startSenderDataNode() throws Exception {
        GridConfiguration cfg = new GridConfiguration();

        cfg.setGridName("dc1-data");
        cfg.setDataCenterId((byte)1);
        // This node has a sender cache but no sender hub, so it depends on a hub elsewhere in data
        // center 1.
        cfg.setCacheConfiguration(cache("replicated", true));

        return GridFactory.start(cfg);
    }

    private static GridDr dr(Grid g) {
        // The cast reaches the kernel, which exposes the DR facade the metrics come from.
        return ((GridKernal)g).dr();
    }

    /** Waits up to 10 seconds for the condition. */
    private static void await(String msg, Callable<Boolean> cond) throws Exception {
        // The condition is tested before the deadline, so a condition already true returns at
        // once; otherwise it is polled every 50 ms until 10000 ms have passed.
        long end = System.currentTimeMillis() + 10000;

        while (!cond.call()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting: " + msg);

            Thread.sleep(50);
        }
    }

    private static void awaitValue(final GridCache<Object, Object> cache, final Object key, final Object val)
        throws Exception {
        await(key + "=" + val + " in " + cache.name(), new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                // A null value means waiting for the key to be absent, as after a remove.
                return val == null ? !cache.containsKey(key) : val.equals(cache.get(key));
            }
        });
    }

    @Test public void testPutUpdateRemoveReplicatedWithHubMetrics() throws Exception {
        Grid rcv = startReceiver();
        Grid snd = startSender("replicated");

        GridCache<Object, Object> sndCache = snd.cache("replicated");
        GridCache<Object, Object> rcvCache = rcv.cache("replicated");

        sndCache.put("a", 1);
        sndCache.put("b", 2);

        awaitValue(rcvCache, "a", 1);
        awaitValue(rcvCache, "b", 2);

        // The puts of "a" and "b", this update of "a" and the remove of "b" make four updates in
        // all.
        sndCache.put("a", 10);
        sndCache.remove("b");

        awaitValue(rcvCache, "a", 10);
        awaitValue(rcvCache, "b", null);

        // Four updates, each counted once at both ends.
        await("sender hub acknowledgements", new Callable<Boolean>() {
            @Override public Boolean call() {
                return dr(snd).senderHubAggregatedOutMetrics().entriesAcked() == 4;
            }
        });

        GridDrSenderHubOutMetrics out = dr(snd).senderHubOutMetrics((byte)2);

        assertEquals(4, out.entriesSent());
        // Every batch sent must have been acknowledged, whatever the number of batches the four
        // entries were grouped into.
        assertEquals(out.batchesSent(), out.batchesAcked());
        assertEquals(4, dr(snd).senderHubInMetrics("replicated").entriesReceived());
        assertEquals(4, dr(rcv).receiverHubInMetrics((byte)1).entriesReceived());
        assertEquals(out.batchesSent(), dr(rcv).receiverHubAggregatedInMetrics().batchesReceived());
        assertEquals(4, dr(rcv).receiverHubAggregatedOutMetrics().entriesAcked());
    }

    @Test public void testDataNodeStartedBeforeHubReplicatesWithBatchBytes() throws Exception {
        // Started alone, the data node finds no sender hub in its data center.
        Grid data = startSenderDataNode();

        await("replication paused for want of sender hubs", new Callable<Boolean>() {
            @Override public Boolean call() {
                return dr(data).senderCacheMetrics("replicated").status().paused();
            }
        });

        Grid rcv = startReceiver();
        // Once a sender hub for the cache joins data center 1, the data node's replication must
        // resume without any call.
        Grid snd = startSender("replicated");

        await("replication resumed on the data node", new Callable<Boolean>() {
            @Override public Boolean call() {
                return !dr(data).senderCacheMetrics("replicated").status().paused();
            }
        });

        data.cache("replicated").put("key", "value");

        awaitValue(rcv.<Object, Object>cache("replicated"), "key", "value");

        await("sender hub acknowledgement", new Callable<Boolean>() {
            @Override public Boolean call() {
                return dr(snd).senderHubAggregatedOutMetrics().entriesAcked() == 1;
            }
        });

        // One batch of one entry: key and value bytes with their lengths, TTL, expire time and version.
        GridMarshaller marsh = data.configuration().getMarshaller();

        // The fixed part is 4 + 4 + 8 + 8 + 4 + 8 + 1 = 37 bytes; for example, marshalled key and
        // value of 5 and 7 bytes would give 49.
        long bytes = 4 + marsh.marshal("key").length + 4 + marsh.marshal("value").length + 8 + 8 + 4 + 8 + 1;

        assertEquals(bytes, dr(snd).senderHubInMetrics("replicated").bytesReceived());
        assertEquals(bytes, dr(snd).senderHubOutMetrics((byte)2).bytesSent());
        assertEquals(bytes, dr(rcv).receiverHubAggregatedInMetrics().bytesReceived());
    }

    @Test public void testPausedUpdatesAreNotSentAndResumeSendsNewOnes() throws Exception {
        Grid rcv = startReceiver();
        Grid snd = startSender("replicated");

        GridCache<Object, Object> sndCache = snd.cache("replicated");
        GridCache<Object, Object> rcvCache = rcv.cache("replicated");

        // Replication of this cache is paused before any update, so the next put happens while
        // paused.
        dr(snd).senderCacheDrPause("replicated");

        assertTrue(dr(snd).senderCacheMetrics("replicated").status().paused());

        sndCache.put("paused", 1);

        dr(snd).senderCacheDrResume("replicated");

        sndCache.put("resumed", 2);

        awaitValue(rcvCache, "resumed", 2);

        // "resumed" has already arrived, so "paused" still being missing shows the update made
        // while paused was not sent after resume either.
        assertFalse(rcvCache.containsKey("paused"));
        assertFalse(dr(snd).senderCacheMetrics("replicated").status().paused());
    }

    @Test public void testStateTransferCopiesEntriesNotReplicatedBefore() throws Exception {
        Grid rcv = startReceiver();
        Grid snd = startSender("replicated");

        GridCache<Object, Object> sndCache = snd.cache("replicated");

        dr(snd).senderCacheDrPause("replicated");

        // Twenty entries are written while paused, so none of them is replicated by the normal
        // path.
        for (int i = 0; i < 20; i++)
            sndCache.put(i, "v" + i);

        dr(snd).senderCacheDrResume("replicated");

        // get() blocks until the transfer to data center 2 completes.
        dr(snd).senderCacheDrStateTransfer("replicated", (byte)2).get();

        GridCache<Object, Object> rcvCache = rcv.cache("replicated");

        for (int i = 0; i < 20; i++)
            awaitValue(rcvCache, i, "v" + i);

        await("state transfer entries acknowledged", new Callable<Boolean>() {
            @Override public Boolean call() {
                // The sender cache's acknowledged count reaching 20 shows each transferred entry
                // was acknowledged once.
                return dr(snd).senderCacheMetrics("replicated").entriesAcked() == 20;
            }
        });
    }

    @Test(expected = GridException.class)
    public void testListStateTransfersOfCacheWithoutSenderConfigurationThrowsGridException() throws Exception {
        // The receiver's "replicated" cache has no sender configuration, so listing its state
        // transfers is expected to throw.
        dr(startReceiver()).senderCacheDrListStateTransfers("replicated");
    }

    @Test public void testSenderKeepsQueueWhileReceiverIsDown() throws Exception {
        Grid rcv = startReceiver();
        Grid snd = startSender("replicated");

        GridCache<Object, Object> sndCache = snd.cache("replicated");

        sndCache.put("before", 1);

        awaitValue(rcv.<Object, Object>cache("replicated"), "before", 1);

        // Stopped with cancel, so the next update finds no receiver hub at the address.
        GridFactory.stop(rcv.name(), true);

        sndCache.put("while-down", 2);

        // Gives the sender hub time to fail its connection before the receiver comes back.
        Thread.sleep(1000);

        // The new receiver listens on the same port; its cache starts empty, so only the update
        // made while it was down is checked.
        rcv = startReceiver();

        awaitValue(rcv.<Object, Object>cache("replicated"), "while-down", 2);
    }

    @Test public void testBatchForCacheMissingAtReceiverIsNotAcknowledged() throws Exception {
        Grid rcv = startReceiver();
        // The sender hub replicates "unknown" as well, a cache the receiver node does not have.
        Grid snd = startSender("replicated", "unknown");

        snd.cache("unknown").put("k", 1);
        snd.cache("replicated").put("k", 1);

        awaitValue(rcv.<Object, Object>cache("replicated"), "k", 1);

        await("batch of the unknown cache received", new Callable<Boolean>() {
            @Override public Boolean call() {
                // At least two entries counts the batch of each cache, so both have reached the
                // receiver hub before acknowledgements are checked.
                return dr(rcv).receiverHubAggregatedInMetrics().entriesReceived() >= 2;
            }
        });

        // The receiver loads only the batch of the cache it has; the other is answered with an error.
        Thread.sleep(500);

        // Only the "replicated" entry is acknowledged, on both the receiver and the sender side,
        // and no "unknown" cache is created on the receiver.
        assertEquals(1, dr(rcv).receiverHubAggregatedOutMetrics().entriesAcked());
        assertEquals(1, dr(snd).senderHubAggregatedOutMetrics().entriesAcked());
        assertNull(rcv.cache("unknown"));
    }
}
