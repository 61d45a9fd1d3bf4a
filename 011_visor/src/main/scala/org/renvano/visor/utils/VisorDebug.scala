package org.renvano.visor.utils

import util.Random
import io.Source
import java.io.File
import org.renvano.visor.gui.log.VisorLogger

object VisorDebug {
    /** File with Visor options (for debugging purposes only). */
    val optsFile = new File(System.getProperty("user.home") + File.separator + "visor.opts")

    // This must run before DEBUG and DEBUG_MODEL below, because they read the properties set here
    // during object initialisation.
    if (optsFile.exists()) {
        try {
            // Lines are trimmed and lowercased, so " -VD " also matches. Unknown lines and read
            // failures are ignored.
            val src = Source.fromFile(optsFile)

            try {
                src.getLines().map(_.trim().toLowerCase).foreach {
                    case "-vd" ⇒ System.setProperty("VISOR_GUI_TEST_MODE", "true")
                    case "-vdm" ⇒ System.setProperty("VISOR_GUI_TEST_MODEL_MODE", "true")
                    case _ ⇒ // No-op.
                }
            }
            finally {
                src.close()
            }
        }
        catch {
            // No-op.
            case ignored: Exception ⇒
        }
    }

    /** Flag to control debug output. */
    final val DEBUG = System.getProperty("VISOR_GUI_TEST_MODE") != null

    /** Flag to control model debug if debug is enabled. */
    final val DEBUG_MODEL = DEBUG && System.getProperty("VISOR_GUI_TEST_MODEL_MODE") != null

    private val rnd = new Random()

    /**
     * In model debug mode sleeps for a random time and returns a random result,
     * otherwise returns given result.
     */
    def debugModel(res: Boolean = true, t: Long = 0L, r: Int = 3000): Boolean = {
        if (DEBUG_MODEL) {
            // Sleeps between t and t + r - 1 ms, 0 to 2999 ms by default. r must be positive.
            Thread.sleep(t + rnd.nextInt(r))

            // res is ignored in model mode.
            rnd.nextBoolean()
        }
        else
            res
    }

    /**
     * Simple print debug message to console.
     */
    def log(msg: String) {
        if (DEBUG)
            println("VISOR DEBUG: [" + Thread.currentThread().getName + "] " + msg)
    }

    /**
     * Print stack trace to console.
     */
    def printStackTrace(e: Throwable) {
        if (DEBUG) {
            assert(e != null)

            println("VISOR DEBUG: [" + Thread.currentThread().getName + "]")

            e.printStackTrace()
        }
    }

    /**
     * Log message with error and, in debug mode, print message and stack trace to console.
     */
    def logStackTrace(msg: String, e: Throwable) {
        assert(msg != null)
        assert(e != null)

        // Always logged, whatever DEBUG is.
        VisorLogger.omg(msg, e)

        if (DEBUG) {
            println("[" + Thread.currentThread().getName + "] " + msg)

            e.printStackTrace()
        }
    }

    /**
     * Measures time to execute closure.
     *
     * @param msg Message prefix.
     * @param f Closure to measure.
     */
    def measure[R](msg: String, f: => R): R = {
        val t = System.currentTimeMillis()

        // f is by-name and evaluated once, here. If it throws, nothing is printed.
        val r: R = f

        // Printed even when DEBUG is off.
        println("[" + Thread.currentThread().getName + "] " + msg + (System.currentTimeMillis() - t))

        r
    }
}
