package org.renvano.visor.gui.pref

/**
 * Enum for all preferences tabs.
 */
object VisorPreferencesTabType extends Enumeration {
    /**
     * Alias lets importers write the type directly; each Value's string is what toString returns
     * and withName looks up.
     */
    type VisorPreferencesTabType = Value

    /** General preferences. */
    val GENERAL = Value("General")

    /** Log viewer preferences. */
    val LOG_VIEWER = Value("LogView")

    /** CPU/RAM telemetry preferences. */
    val CPU_RAM = Value("CpuRam")

    /** Cache preferences. */
    val CACHE = Value("Cache")

    /** File manager. */
    val FILE_MANAGER = Value("FileManager")

    /** GGFS profiler. */
    val GGFS_PROFILER = Value("GgfsProfiler")

    /** Telemetry preferences. */
    val TELEMETRY = Value("Telemetry")
}
