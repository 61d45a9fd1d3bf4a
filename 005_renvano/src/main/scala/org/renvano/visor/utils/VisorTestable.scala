/*
 * Lets a test start grid nodes from a Spring XML file, open Visor with its GUI model attached
 * in-process, and generate background load: periodic empty tasks, streamer events and MongoDB
 * traffic. Each load method returns its own executor, and the load runs until the caller shuts it
 * down, since the loops only stop on interruption. Nodes must be started before startTasks or
 * startStreaming, because both pick grids from GridFactory.allGrids. configPath is shared by the
 * Visor start-up and by the per-node configuration builder.
 */
package org.renvano.visor.utils

import java.util.Random
import java.util.concurrent.TimeUnit._
import java.util.concurrent._

import com.mongodb.{BasicDBObject, MongoClient}
import org.renvano.grid._
import org.renvano.visor._
import org.renvano.grid.util.GridUtils._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.impl.inproc.VisorInProcModelDriver
import org.springframework.beans.BeansException
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader
import org.springframework.context.support.GenericApplicationContext
import org.springframework.core.io.UrlResource

import scala.collection.JavaConversions._

/**
 * Mixin trait for a test that uses one or several grid nodes to test functionality.
 */
trait VisorTestable {
    protected def configPath: String

    /**
     * Runs after visor.open because the in-process driver is built from visor.grid, the grid that
     * open attaches to.
     */
    protected def startVisorGui(debug: Boolean = false) {
        visor.open("-cpath=" + configPath)

        VisorGuiModel.cindy.connect(new VisorInProcModelDriver(visor.grid))

        if (debug) visor.debug

        visor.dash
    }

    /**
     * Nodes are numbered from 1, so num 3 with name "n" starts "n-1", "n-2" and "n-3"; with a null
     * name every node gets a null grid name.
     */
    protected def startNodes(num: Int, name: String = null) {
        assert(num > 0)

        (1 until num + 1).foreach(i => GridFactory.start(config(if (name == null) null else name + "-" + i)))
    }

    /**
     * Every 5 seconds, starting at once, runs a VisorEmptyTask on a random started grid under one
     * of num names, "task-0" to "task-(num-1)", passing timeout through to execute.
     */
    protected def startTasks(num: Int, timeout: Int = 0): ScheduledExecutorService = {
        assert(num > 0)

        /**
         * Gets next random grid.
         *
         * @param random Random to use.
         */
        def nextGrid(random: Random): Grid = {
            val grids = GridFactory.allGrids()

            // Needs at least one started grid: with none, nextInt(0) throws
            // IllegalArgumentException.
            grids.get(random.nextInt(grids.size()))
        }

        val rnd = new Random(System.currentTimeMillis())

        // Only one periodic job is scheduled, and fixed-delay scheduling means its runs never
        // overlap.
        val pool = Executors.newScheduledThreadPool(10)

        pool.scheduleWithFixedDelay(new Runnable {
            def run() {
                // Random task name suffix.
                val id = rnd.nextInt(num)

                try {
                    nextGrid(rnd).withName("task-" + id).execute(new VisorEmptyTask(), null, timeout)
                }
                catch {
                    // Empty projections are skipped quietly, and other grid errors are only
                    // logged, so the schedule keeps going.
                    case ignored: GridEmptyProjectionException =>

                    case e: GridException =>
                        visor.warn("Visor empty task execution error: " + e.getMessage)
                }
            }
        }, 0, 5, SECONDS)

        pool
    }

    protected def startStreaming(verbose: Boolean, delay: Long = 1000L): ExecutorService = {
        val pool = Executors.newFixedThreadPool(1)

        pool.submit(new Runnable {
            def run() {
                // Always streams into the first started grid's streamer.
                val streamer = GridFactory.allGrids().get(0).streamer()

                assert(streamer != null)

                var i = 0

                while (!Thread.interrupted()) {
                    // Sleeps before each run of 1000 events, including at i = 0, so with delay
                    // 1000 the streamer gets at most about 1000 events per second. An interrupt
                    // during sleep ends the task by exception instead of at the loop check.
                    if (i % 1000 == 0) {
                        if (verbose)
                            println("Added " + i + " events to streamer.")

                        Thread.sleep(delay)
                    }

                    i += 1

                    streamer.addEvent()
                }
            }
        })

        pool
    }

    /**
     * This database is dropped and recreated on every startMongo call.
     */
    val DFLT_TEST_DB = "visor-mongo-test"

    protected def startMongo(): ExecutorService = {
        val rnd = new Random(System.currentTimeMillis())

        // Expects a MongoDB server on local port 28018.
        val mongoClient = new MongoClient("127.0.0.1", 28018)

        mongoClient.dropDatabase(DFLT_TEST_DB)

        val db = mongoClient.getDB(DFLT_TEST_DB)

        val col1 = db.getCollection("col-1")

        col1.createIndex(new BasicDBObject("a", 1))

        val col2 = db.getCollection("col-2")

        col2.createIndex(new BasicDBObject("b", 1))

        val pool = Executors.newFixedThreadPool(1)

        pool.submit(new Runnable {
            def run() {
                try {
                while (!Thread.interrupted()) {
                    // Random batch sizes.
                    val cnt1 = rnd.nextInt(2000) + 1
                    val cnt2 = rnd.nextInt(2000) + 1

                    // Inserts.
                    for (i <- 0 until cnt1)
                        col1.insert(new BasicDBObject("a", i))

                    for (i <- 0 until cnt2)
                        col2.insert(new BasicDBObject("b", i))

                    // Selects.
                    for (i <- 0 until cnt1) {
                        // Each find checks only whether any document matches; the filter does not
                        // depend on i.
                        val c = col1.find(new BasicDBObject("a", new BasicDBObject("$gt", 20)))
                        try c.hasNext finally c.close()
                    }

                    for (i <- 0 until cnt2) {
                        val c = col2.find(new BasicDBObject("b", new BasicDBObject("$gt", 10)))
                        try c.hasNext finally c.close()
                    }

                    Thread.sleep(rnd.nextInt(1000))

                    // Updates.
                    for (i <- 0 until cnt1)
                        // Each update call replaces a single matching document with one holding
                        // the value plus 100.
                        col1.update(new BasicDBObject("a", i), new BasicDBObject("a", i + 100))

                    for (i <- 0 until cnt2)
                        col2.update(new BasicDBObject("b", i), new BasicDBObject("b", i + 100))

                    // Deletes.
                    for (i <- 0 until cnt1)
                        col1.remove(new BasicDBObject("a", i))

                    for (i <- 0 until cnt2)
                        col2.remove(new BasicDBObject("b", i))

                    Thread.sleep(rnd.nextInt(1000))
                }
                }
                finally {
                    mongoClient.close()
                }
            }
        })

        pool
    }

    /**
     * @param name Optional grid name.
     * @return Grid configuration with given name.
     */
    private[this] def config(name: String): GridConfiguration = {
        // Builds a fresh Spring context on every call, so each node gets its own configuration
        // object.
        val url = resolveRenvaNoUrl(configPath)

        if (url == null)
            throw new GridException("Spring XML configuration path is invalid: " + configPath)

        try {
            val springCtx = new GenericApplicationContext()

            new XmlBeanDefinitionReader(springCtx).loadBeanDefinitions(new UrlResource(url))

            springCtx.refresh()

            val cfgMap = springCtx.getBeansOfType(classOf[GridConfigurationAdapter])

            if (cfgMap == null || cfgMap.isEmpty)
                throw new GridException("Failed to find a single grid factory configuration in: " + url)

            // If the XML defines several configurations, the first bean in the map is used.
            val cfg = cfgMap.head._2

            cfg.setGridName(name)

            cfg
        }
        catch {
            // Spring failures are rethrown as GridException, keeping the original exception as the
            // cause.
            case e: BeansException =>
                throw new GridException("Failed to instantiate Spring XML application context [springUrl=" +
                    url + ", err=" + e.getMessage + ']', e)
        }
    }
}
