package org.renvano.visor.gui.pref

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.log.VisorLogger
import java.io.{FileNotFoundException, BufferedInputStream, FileInputStream, InputStream, File, FileOutputStream}
import java.util.Properties
import org.renvano.grid.util.GridUtils

/**
 * Persistent asynchronous .properties file-based storage.
 */
trait VisorPersistent {
    /** Actual static properties. */
    protected val prefs = new Properties()

    /** File location. */
    private val path = new File(System.getProperty("user.home") + File.separator + filename)

    private final val COPYRIGHT = "2013 Copyright (C) Northwind Labs"

    private final val VER = "hadoop-2.1.1"

    private final val BUILD = "1386229680"

    /** Comment written to the properties file. */
    private final val COMMENT = COPYRIGHT + " Version: " + VER + "." + BUILD

    /**
     * File name to use for this persistent store.
     */
    def filename: String

    /**
     * Initialize defaults if running the very first time.
     */
    def initDefaults()

    /**
     * Initialize preferences.
     */
    def init() {
        // Defaults go in first, so any value read from the file replaces the matching default.
        initDefaults()

        load()
    }

    /**
     * Store preferences.
     */
    protected def store() {
        // The write runs inside spawn, so store() and setProperty() return before the file is
        // written.
        spawn {
            // This truncates any existing file before the new content is written.
            val out = new FileOutputStream(path)

            try {
                // This takes the same lock as the setters, so the file is not written while
                // another thread changes a value.
                prefs.synchronized {
                    prefs.store(out, COMMENT)
                }
            }
            catch {
                case e: Exception => VisorLogger.omg("Visor failed to store preferences.", e)
            }
            finally {
                GridUtils.close(out, null)
            }
        }
    }

    /**
     * Load preferences.
     */
    protected def load() {
        var in: InputStream = null

        // On first run no file exists yet. That case is ignored below, and the defaults stay in
        // effect.
        try {
            in = new BufferedInputStream(new FileInputStream(path))

            prefs.synchronized {
                prefs.load(in)
            }
        }
        catch {
            // Ignore this exception.
            case e: FileNotFoundException =>
            // Other read failures are only logged, and startup goes on with whatever is in prefs.
            case e: Exception => VisorLogger.omg("Visor failed to load preferences.", e)
        }
        finally {
            GridUtils.close(in, null)
        }
    }

    /**
     * Sets property value for given name as is w/o synchronization and w/o storing to disc.
     *
     * @param key Property name.
     * @param value Property value.
     */
    protected def setPropertyUnsafe(key: String, value: Any) {
        // No lock is taken and no store is scheduled, so the change reaches disk only when a later
        // setProperty writes the file. A null value throws from toString.
        prefs.setProperty(key, value.toString)
    }

    /**
     * Sets property value for given name and stores properties to disc asynchronously.
     *
     * @param key Property name.
     * @param value Property value.
     */
    def setProperty(key: String, value: Any) {
        prefs.synchronized {
            prefs.setProperty(key, value.toString)
        }

        // This runs after the lock is released. Each call schedules a full rewrite of the file.
        store()
    }

    /**
     * @param key Name of the property.
     */
    protected def hasProperty(key: String): Boolean = {
        prefs.synchronized {
            prefs.containsKey(key)
        }
    }

    /**
     * @param keys Names of the property.
     */
    protected def hasProperties(keys: String*): Boolean = {
        // With no keys, find returns None and the method would return true, so an empty call is
        // rejected.
        assert(keys.nonEmpty)

        prefs.synchronized {
            keys.find(key => !prefs.containsKey(key)).isEmpty
        }
    }

    /**
     * @param key Name of the property.
     * @param parts Suffixes to append to property name to check existence.
     */
    protected def hasCompoundProperty(key: String, parts: String*): Boolean = {
        assert(parts.nonEmpty)

        prefs.synchronized {
            // For example, key "win" with parts "x" and "y" requires both "win.x" and "win.y".
            parts.find(part => !prefs.containsKey(key + "." + part)).isEmpty
        }
    }

    /**
     * Gets value if one is set.
     *
     * @param key Property name
     * @return Property value or `null` if property doesn't exist.
     */
    private def getProperty(key: String): String = {
        assert(key != null)

        prefs.synchronized {
            prefs.getProperty(key)
        }
    }

    /**
     * Gets string value.
     *
     * @param key Property name
     * @param dflt Default value.
     */
    def getStringProperty(key: String, dflt: String = "", allowEmptyString: Boolean = true): String = {
        val value = getProperty(key)

        // With allowEmptyString false, a stored "" also falls back to dflt.
        if (value == null || (!allowEmptyString && value.isEmpty))
            dflt
        else
            value
    }

    /**
     * Gets integer value.
     *
     * @param key Property name
     * @param dflt Default value.
     */
    def getIntProperty(key: String, dflt: Int = -1): Int = {
        val value = getProperty(key)

        if (value == null)
            dflt
        else
            // Non-numeric text throws NumberFormatException instead of returning dflt.
            value.toInt
    }

    /**
     * Gets long value.
     *
     * @param key Property name
     * @param dflt Default value.
     */
    def getLongProperty(key: String, dflt: Long = -1): Long = {
        val value = getProperty(key)

        if (value == null)
            dflt
        else
            value.toLong
    }

    /**
     * Gets bool value.
     *
     * @param key Property name
     * @param dflt Default value.
     */
    def getBoolProperty(key: String, dflt: Boolean = false): Boolean = {
        val value = getProperty(key)

        if (value == null)
            dflt
        else
            // Anything other than "true" or "false", in any case, throws IllegalArgumentException.
            value.toBoolean
    }
}
