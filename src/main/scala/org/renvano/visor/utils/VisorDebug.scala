package org.renvano.visor.utils

import org.renvano.visor.gui.log.VisorLogger

object VisorDebug {
    /** This is debug flag that should be disabled in production mode. */
    final val DEBUG = System.getProperty("VISOR_GUI_TEST_MODE") != null

    /** Whether model calls are simulated with random delays and results. */
    final val DEBUG_MODEL = DEBUG && System.getProperty("VISOR_GUI_TEST_MODEL_MODE") != null

    private val rnd = new scala.util.Random()

    /**
     * In model debug mode sleeps for a random time and returns a random result.
     *
     * @param res Result to return when model debug mode is off.
     * @param t Base delay in milliseconds.
     * @param r Unused.
     */
    def debugModel(res: Boolean = true, t: Long = 0, r: Int = 3000) =
        if (DEBUG_MODEL) {
            // Waits between t and t + 3 seconds; the r parameter is not used.
            Thread.sleep(t + rnd.nextInt(3000))

            // In this mode the result is random, and res is ignored.
            rnd.nextBoolean()
        }
        else
            res

    /**
     * Print error to std out in debug mode.
     *
     * @param e exception to print.
     */
    def printStackTrace(e: Throwable) {
        assert(e != null)

        // The thread name is printed first to show which thread failed.
        if (DEBUG) {
            println("Thread: " + Thread.currentThread().getName)

            e.printStackTrace()
        }
    }

    /**
     * Print error to std out and log.
     *
     * @param msg log message
     * @param e exception to log.
     */
    def logStackTrace(msg: String, e: Throwable) {
        assert(msg != null)
        assert(e != null)

        // Logging always happens; the stack trace is printed to std out only in debug mode.
        VisorLogger.omg(msg, e)

        printStackTrace(e)
    }
}
