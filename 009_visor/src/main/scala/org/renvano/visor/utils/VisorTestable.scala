/*
 * Gives test classes helpers that start grid nodes from the Spring XML file at configPath, open
 * the Visor GUI on that same file, run VisorEmptyTask repeatedly and feed a streamer. The
 * implementer supplies only configPath. Start nodes before tasks or streaming, because those
 * helpers pick from the grids already running in this JVM. The returned executors keep running
 * until the caller shuts them down.
 */
package org.renvano.visor.utils

import java.util.concurrent.{ScheduledExecutorService, Executors, TimeUnit}
import org.renvano.grid._
import org.renvano.grid.util.GridUtils
import org.renvano.visor._
import org.springframework.context.support.GenericApplicationContext
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader
import org.springframework.core.io.UrlResource
import org.springframework.beans.BeansException
import scala.collection.JavaConversions._
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Mixing to add testing functionality.
 */
trait VisorTestable {
    /**
     * Configuration path to use in test.
     *
     * @return Configuration path to use in test.
     */
    protected def configPath: String

    protected def startVisorGui(debug: Boolean = false) {
        visor.open("-cpath=" + configPath)

        // Forces a model refresh right after opening, before debug mode and the dashboard are
        // switched on.
        VisorGuiModel.cindy.refreshNow()

        if (debug)
            visor.debug

        visor.dash
    }

    protected def startNodes(num: Int, name: String = null) {
        assert(num > 0)

        // For num 3 and name "n", this starts grids named n-1, n-2 and n-3. A null name gives
        // every node a null grid name.
        for (i <- 1 until num + 1)
            GridFactory.start(config(if (name == null) null else name + "-" + i))
    }

    protected def startTasks(num: Int, timeout: Int = 0): ScheduledExecutorService = {
        assert(num > 0)

        val rnd = new java.util.Random(System.currentTimeMillis())

        // Looks at the running grids on every call, so nodes started later also receive tasks.
        def nextGrid() = {
            val grids = GridFactory.allGrids

            grids.get(rnd.nextInt(grids.size))
        }

        val pool = Executors.newScheduledThreadPool(1)

        // Runs immediately and then five seconds after each run finishes. Any exception that
        // escapes the catch below stops all later runs of this schedule.
        pool.scheduleWithFixedDelay(new Runnable() {
            def run() {
                // With num 3, task names range over task-0, task-1 and task-2.
                val id = rnd.nextInt(num)

                try {
                    nextGrid().withName("task-" + id).execute(new VisorEmptyTask, null, timeout)
                }
                catch {
                    // Thrown when the projection holds no nodes, and ignored so the schedule keeps
                    // firing.
                    case _: GridEmptyProjectionException => // Ignore.
                    case e: GridException => visor.warn("Visor empty task execution error: " + e.getMessage)
                }
            }
        }, 0, 5, TimeUnit.SECONDS)

        pool
    }

    protected def startStreaming() = {
        val pool = Executors.newFixedThreadPool(1)

        pool.submit(new Runnable() {
            def run() {
                // Always feeds the streamer of the first grid in the list.
                val streamer = GridFactory.allGrids.get(0).streamer()
                assert(streamer != null)

                var i = 0

                // shutdownNow on the returned pool interrupts this thread, which ends the loop
                // either at this check or through the sleep throwing.
                while (!Thread.interrupted()) {
                    // True on the very first pass (i is 0), then once every 1000 events, pausing
                    // one second each time.
                    if (i % 1000 == 0) {
                        println("Added " + i + " events to streamer.")

                        Thread.sleep(1000)
                    }

                    i = i + 1

                    streamer.addEvent(())
                }
            }
        })

        pool
    }

    /**
     * Gets grid configuration from test configuration path.
     *
     * @param name grid name
     * @return Grid configuration.
     * @throws GridException Thrown in case when configuration cannot be loaded.
     */
    private[this] def config(name: String): GridConfiguration = {
        // Get URL to Spring configuration file.
        val url = GridUtils.resolveRenvaNoUrl(configPath)

        // Fails before any Spring work when configPath cannot be resolved to a URL.
        if (url == null)
            throw new GridException("Spring XML configuration path is invalid: " + configPath)

        try {
            // A fresh context on each call gives every started node its own configuration object.
            val springCtx = new GenericApplicationContext

            new XmlBeanDefinitionReader(springCtx).loadBeanDefinitions(new UrlResource(url))

            springCtx.refresh()

            val cfgMap = springCtx.getBeansOfType(classOf[GridConfigurationAdapter])

            if (cfgMap == null || cfgMap.isEmpty)
                throw new GridException("Failed to find a single grid factory configuration in: " + url)

            // Takes the first configuration bean found; any further ones are ignored.
            val cfg = cfgMap.head._2

            // Set grid name.
            cfg.setGridName(name)

            cfg
        }
        catch {
            case e: BeansException =>
                // Wraps Spring failures so callers only have to handle GridException, and keeps
                // the URL and the cause.
                throw new GridException("Failed to instantiate Spring XML application context [springUrl=" +
                    url + ", err=" + e.getMessage + ']', e)
        }
    }
}
