/*
 * Keeps user preferences in a Properties map that is backed by a file in the user's home
 * directory, whose name the implementing class supplies. init fills in defaults and then loads the
 * file over them. setProperty changes the map and queues a save on a single-thread executor, so
 * saves run one at a time, in the order they were submitted, off the caller's thread. Every read
 * and write of prefs synchronizes on the map itself, which is the same lock the background save
 * holds while it writes.
 */
package org.renvano.visor.gui.pref

import java.io._
import java.util.Properties
import java.util.concurrent._

import org.renvano.grid.util.GridUtils
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.utils.VisorRunnable

/**
 * Generic Visor preferences handler.
 */
trait VisorPersistent {
    /** Name of the preferences file. */
    def filename: String

    /** Initializes default preferences. */
    def initDefaults()

    /** Loaded / calculated preferences. */
    protected val prefs: Properties = new Properties()

    // Full path to the preferences file.
    private val path = new File(System.getProperty("user.home") + File.separator + filename)

    // Executor service.
    private val pool: ExecutorService = Executors.newFixedThreadPool(1)

    // Parts of the header comment written into the preferences file.
    private final val COPYRIGHT = "2013 Copyright (C) Example Vendor"
    private final val VER = "compute-5.1"
    private final val BUILD = "19062013"
    private final val COMMENT = COPYRIGHT + " Version: " + VER + "." + BUILD

    /**
     * Initializes persistent properties.
     */
    def init() {
        // Order matters: load replaces every key it finds in the file, so saved values win and
        // keys missing from the file keep their defaults. Reversing the calls would let defaults
        // overwrite saved values.
        initDefaults()

        load()
    }

    /**
     * Asynchronously saves preferences to the file system.
     */
    protected def store() {
        // Each call queues a full rewrite of the file. With one worker thread the last submitted
        // save is the last to write, so the file ends up holding the latest map.
        pool.submit(VisorRunnable.toVisorRunnable(() => {
            val out = new FileOutputStream(path)

            try {
                // Holding the map's lock while writing keeps setProperty from changing the map
                // partway through a save.
                prefs.synchronized {
                    prefs.store(out, COMMENT)
                }
            }
            catch {
                // Errors are logged, not rethrown, because the caller of setProperty has already
                // returned.
                case e: Exception => VisorLogger.omg("Visor failed to store preferences.", e)
            }
            finally {
                GridUtils.close(out, null)
            }
        }))
    }

    /**
     * Loads preferences from file system.
     */
    protected def load() {
        var in: InputStream = null

        try {
            in = new BufferedInputStream(new FileInputStream(path))

            prefs.synchronized {
                prefs.load(in)
            }
        }
        catch {
            // A missing file is the normal first-run case, and the defaults stay in place.
            case ignore: FileNotFoundException => // No-op.
            case e: Exception => VisorLogger.omg("Visor failed to load preferences.", e)
        }
        finally {
            GridUtils.close(in, null)
        }
    }

    /**
     * Sets persistent property mapping the given `key` to the given `value`.
     * This method is unsafe since it does not synchronize on the properties.
     *
     * @param key Property key.
     * @param value Property value.
     */
    protected def setPropertyUnsafe(key: String, value: Any) {
        // Does the same toString conversion as setProperty, but takes no lock and queues no save.
        prefs.setProperty(key, value.toString)
    }

    /**
     * Sets persistent property mapping the given `key` to the given `value`.
     *
     * @param key Property key.
     * @param value Property value.
     */
    def setProperty(key: String, value: Any) {
        prefs.synchronized {
            // Values are kept as their toString form and parsed back by the typed getters. For
            // example, setProperty("w", 640) stores "640", and getIntProperty("w") returns 640.
            prefs.setProperty(key, value.toString)
        }

        store()
    }

    /**
     * Checks if persistent property is set.
     *
     * @param key Key to check for.
     * @return `True` if given key is contained in persistent properties,
     *      `false` otherwise.
     */
    protected def hasProperty(key: String): Boolean = {
        prefs.synchronized {
            prefs.containsKey(key)
        }
    }

    /**
     * Checks if persistent properties are all set.
     *
     * @param keys Keys to check for.
     * @return `True` if all given keys are contained in persistent properties,
     *      `false` otherwise.
     */
    protected def hasProperties(keys: String*): Boolean = {
        assert(keys.nonEmpty)

        prefs.synchronized {
            // Returns true only when no key is missing. For keys "a" and "b" with only "a"
            // present, find returns "b", so the result is false.
            keys.find(key => !prefs.containsKey(key)).isEmpty
        }
    }

    /**
     * Checks if persistent properties started with compound starting part (`key`) parts.
     * Can be used to check for complex properties set.
     *
     * @param key Compound key starting part.
     * @param parts Other parts of compound key.
     * @return `True` if all keys are contained in persistent properties,
     *      `false` otherwise.
     */
    protected def hasCompoundProperty(key: String, parts: String*): Boolean = {
        assert(parts.nonEmpty)

        prefs.synchronized {
            // Each key is built as key + "." + part, so key "win" with parts "x" and "y" checks
            // "win.x" and "win.y".
            parts.find(part => !prefs.containsKey(key + "." + part)).isEmpty
        }
    }

    /**
     * Gets `String` property value for given key.
     *
     * @param key Key to lookup.
     * @return Property value or `null` if property with given key is not set.
     */
    private def getProperty(key: String): String = {
        assert(key != null)

        prefs.synchronized {
            prefs.getProperty(key)
        }
    }

    /**
     * Gets `String` property value for given key.
     *
     * @param key Key to lookup.
     * @param dflt Optional default value if lookup value is `null`.
     * @param allowEmptyString Allow empty string or not.
     * @return Property value or default value if property value is `null`.
     *      If `dflt` is not provided - empty string will be returned.
     */
    def getStringProperty(key: String, dflt: String = "", allowEmptyString: Boolean = true): String = {
        val value = getProperty(key)

        // When allowEmptyString is false, a stored "" falls back to dflt. When it is true, "" is
        // returned as stored.
        if (value != null && (allowEmptyString || !value.isEmpty))
            value
        else
            dflt
    }

    /**
     * Gets `Int` property value for given key.
     *
     * @param key Key to lookup.
     * @param dflt Optional default value if lookup value is `null`.
     * @return Property value or default value if property value is `null`.
     *      If `dflt` is not provided `-1` will be returned.
     */
    def getIntProperty(key: String, dflt: Int = -1): Int = {
        val value = getProperty(key)

        // dflt is used only when the key is absent. Stored text that is not numeric makes toInt
        // throw NumberFormatException.
        if (value == null) dflt else value.toInt
    }

    /**
     * Gets `Long` property value for given key.
     *
     * @param key Key to lookup.
     * @param dflt Optional default value if lookup value is `null`.
     * @return Property value or default value if property value is `null`.
     *      If `dflt` is not provided `-1` will be returned.
     */
    def getLongProperty(key: String, dflt: Long = -1): Long = {
        val value = getProperty(key)

        // Same as the Int getter: stored text like "12x" throws NumberFormatException instead of
        // returning dflt.
        if (value == null) dflt else value.toLong
    }

    /**
     * Gets Boolean property value for given key.
     *
     * @param key Key to lookup.
     * @param dflt Optional default value if lookup value is `null`.
     * @return Property value or default value if property value is `null`.
     *      If `dflt` is not provided `false` will be returned.
     */
    def getBoolProperty(key: String, dflt: Boolean = false): Boolean = {
        val value = getProperty(key)

        // Scala's toBoolean accepts "true" or "false" in any case and throws
        // IllegalArgumentException for any other text.
        if (value == null) dflt else value.toBoolean
    }
}
