/*
 * Test helpers that start grid nodes from the Spring XML file at configPath, open Visor and its
 * GUI on them, and keep background load running. startNodes builds each node's configuration
 * through config, which loads that file into a new Spring context, takes one
 * GridConfigurationAdapter bean and renames it. startTasks, startStreaming and startMongo each
 * return their executor, so the caller stops the load by shutting it down. startTasks and
 * startStreaming send work to grids from GridFactory.allGrids(), so nodes should be started first.
 */
package org.renvano.visor.utils

import java.util.concurrent._

import com.mongodb.{BasicDBObject, MongoClient}
import org.renvano.grid._
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.visor.concurrent.VisorExecutors
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.impl.inproc.VisorInProcModelDriver
import org.renvano.visor._
import org.springframework.beans.BeansException
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader
import org.springframework.context.support.GenericApplicationContext
import org.springframework.core.io.UrlResource

import scala.collection.JavaConversions._

/**
 * Utility trait for setting up various test entities.
 */
trait VisorTestable {
    /** Path to configuration. */
    protected def configPath: String

    /**
     * Starts Visor GUI on top of existing nodes.
     *
     * @param debug Debug flag.
     */
    protected def startVisorGui(debug: Boolean = false) {
        // Visor is opened with the same configuration path before the GUI model connects, because
        // the in-process driver wraps the grid that Visor holds.
        visor.open("-cpath=" + configPath)

        VisorGuiModel.cindy.connect(new VisorInProcModelDriver(visor.grid))

        if (debug)
            visor.debug()

        visor.dash()
    }

    /**
     * Starts grid nodes.
     *
     * @param num Number of nodes.
     * @param name Optional node name prefix.
     */
    protected def startNodes(num: Int, name: String = null) {
        assert(num > 0)

        // Node names are prefix-index; for example, name "srv" with num 3 gives srv-1, srv-2 and
        // srv-3, while a null prefix leaves every node unnamed.
        for (i <- 1 to num)
            GridFactory.start(config(if (name == null) null else name + "-" + i))
    }

    /**
     * Starts Visor empty tasks periodically.
     *
     * @param num Number of tasks.
     * @param timeout Optional task timeout.
     * @return Scheduled executor service.
     */
    protected def startTasks(num: Int, timeout: Int = 0): ScheduledExecutorService = {
        assert(num > 0)

        val rnd = new java.util.Random(System.currentTimeMillis())

        val pool = VisorExecutors.newScheduledThreadPool(10, "testable-start-tasks")

        def nextGrid(rnd: java.util.Random) = {
            val grids = GridFactory.allGrids()

            grids.get(rnd.nextInt(grids.size()))
        }

        // Starting at once and then 5 seconds after each run ends, one empty task runs on a
        // randomly chosen grid under the name task-id, with id in 0 until num; num 4 gives names
        // task-0 to task-3.
        pool.scheduleWithFixedDelay(new Runnable {
            override def run() {
                val id = rnd.nextInt(num)

                try
                    nextGrid(rnd).
                        withName("task-" + id).
                        execute(new VisorEmptyTask(), null, timeout)
                catch {
                    // Grid errors are caught so that the run completes normally; an exception
                    // escaping run would stop all later runs of a fixed-delay schedule.
                    case _: GridEmptyProjectionException => // No-op.
                    case e: GridException => visor.warn("Visor empty task execution error: " + e.getMessage)
                }
            }
        }, 0, 5, TimeUnit.SECONDS)

        pool
    }

    /**
     * Starts streaming.
     * 
     * @param verbose Messages logging flag.
     */
    protected def startStreaming(verbose: Boolean, delay: Long = 1000): ExecutorService = {
        val pool = VisorExecutors.newSingleThreadExecutor("testable-start-streaming")

        pool.submit(new Runnable {
            @impl def run() {
                // Events always go to the streamer of the first grid in the list.
                val streamer = GridFactory.allGrids().get(0).streamer()

                assert(streamer != null)

                var i: Int = 0

                // The loop ends when the thread is interrupted, for example by shutdownNow on the
                // returned pool, either through this check or through Thread.sleep throwing.
                while (!Thread.interrupted()) {
                    // The thread sleeps for delay milliseconds before each batch of 1000 events,
                    // including the first one because i starts at 0; the default delay allows at
                    // most about 1000 events per second.
                    if (i % 1000 == 0) {
                        if (verbose) println("Added " + i + " events to streamer.")

                        Thread.sleep(delay)
                    }

                    i = i + 1

                    streamer.addEvent()
                }
            }
        })

        pool
    }

    // Test database names.
    val DFLT_TEST_DB = "visor-mongo-test"
    val DFLT_TEST_DB2 = "visor-mongo-test-2"

    /**
     * Starts broadcasting activity to Mongo DB.
     */
    protected def startMongo(): ExecutorService = {
        val rnd = new java.util.Random(System.currentTimeMillis())

        // The client connects to a fixed local address and port.
        val mongoClient = new MongoClient("127.0.0.1", 28018)

        // Both test databases are dropped so each call starts from empty collections.
        mongoClient.dropDatabase(DFLT_TEST_DB)
        mongoClient.dropDatabase(DFLT_TEST_DB2)

        val db = mongoClient.getDB(DFLT_TEST_DB)

        val col1 = db.getCollection("col-1")

        col1.createIndex(new BasicDBObject("a", 1))

        val col2 = db.getCollection("col-2")

        col2.createIndex(new BasicDBObject("b", 1))

        val col3 = db.getCollection("col-3")

        // Inserting and then removing the same document leaves col-3 in place but empty.
        col3.insert(new BasicDBObject("c", 1))
        col3.remove(new BasicDBObject("c", 1))

        val db2 = mongoClient.getDB(DFLT_TEST_DB2)

        val col4 = db2.getCollection("col-4")

        col4.createIndex(new BasicDBObject("d", 1))

        val pool = VisorExecutors.newSingleThreadExecutor("testable-start-mongo")

        pool.submit(new Runnable() {
            @impl def run() {
                try {
                while (!Thread.interrupted()) {
                    // Each round uses between 1 and 2000 documents per collection.
                    val cnt1 = rnd.nextInt(2000) + 1
                    val cnt2 = rnd.nextInt(2000) + 1

                    for (i <- 0 until cnt1)
                        col1.insert(new BasicDBObject("a", i))

                    for (i <- 0 until cnt2)
                        col2.insert(new BasicDBObject("b", i))

                    for (i <- 0 until cnt1) {
                        val c = col1.find(new BasicDBObject("a", new BasicDBObject("$gt", 20)))
                        // hasNext makes the query run against the server, and close then frees the
                        // cursor.
                        try c.hasNext finally c.close()
                    }

                    for (i <- 0 until cnt2) {
                        val c = col2.find(new BasicDBObject("b", new BasicDBObject("$gt", 10)))
                        try c.hasNext finally c.close()
                    }

                    Thread.sleep(rnd.nextInt(1000))

                    for (i <- 0 until cnt1)
                        // Each update matches one document by its value and replaces it; for
                        // example, a=5 becomes a=105.
                        col1.update(new BasicDBObject("a", i), new BasicDBObject("a", i + 100))

                    for (i <- 0 until cnt2)
                        col2.update(new BasicDBObject("b", i), new BasicDBObject("b", i + 100))

                    for (i <- 0 until cnt1)
                        col1.remove(new BasicDBObject("a", i))

                    for (i <- 0 until cnt2)
                        col2.remove(new BasicDBObject("b", i))

                    Thread.sleep(rnd.nextInt(1000))
                }
                }
                finally {
                    // The client is closed however the loop ends, including on interrupt.
                    mongoClient.close()
                }
            }
        })

        pool
    }

    /**
     * @param name Grid instance name.
     * @return Grid configuration.
     */
    private[this] def config(name: String): GridConfiguration = {
        val url = U.resolveRenvaNoUrl(configPath)

        // A null URL means configPath could not be resolved to a resource.
        if (url == null)
            throw new GridException("Spring XML configuration path is invalid: " + configPath)

        try {
            val springCtx = new GenericApplicationContext()

            new XmlBeanDefinitionReader(springCtx).loadBeanDefinitions(new UrlResource(url))

            // refresh creates the bean instances, so it must run before the lookup by type.
            springCtx.refresh()

            val cfgMap = springCtx.getBeansOfType(classOf[GridConfigurationAdapter])

            if (cfgMap == null || cfgMap.isEmpty)
                throw new GridException("Failed to find a single grid factory configuration in: " + url)

            // If the file defines several adapters, only the first map entry is used. Every call
            // builds a new context, so renaming this instance does not affect other nodes.
            val cfg = mapAsScalaMap(cfgMap).head._2.asInstanceOf[GridConfigurationAdapter]

            cfg.setGridName(name)

            cfg
        }
        catch {
            // Spring failures are rethrown as GridException and keep the original cause.
            case e: BeansException =>
                throw new GridException("Failed to instantiate Spring XML application context [springUrl=" +
                    url + ", err=" + e.getMessage + ']', e)
        }
    }
}
