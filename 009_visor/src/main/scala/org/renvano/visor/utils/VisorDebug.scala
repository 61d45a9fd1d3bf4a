/*
 * Reads two system properties once, when the object is initialised, and prints stack traces only
 * when test mode is set.
 */
package org.renvano.visor.utils

/**
 * Debug.
 */
object VisorDebug {
    final val DEBUG = System.getProperty("VISOR_GUI_TEST_MODE") != null

    /**
     * Model mode also requires the base test mode.
     */
    final val DEBUG_MODEL = DEBUG && System.getProperty("VISOR_GUI_TEST_MODEL_MODE") != null

    /**
     * Prints stack trace of given error if debug mode is enabled.
     *
     * @param e Error to print stack trace for.
     */
    def printStackTrace(e: Throwable) {
        assert(e != null)

        if (DEBUG)
            e.printStackTrace()
    }
}
