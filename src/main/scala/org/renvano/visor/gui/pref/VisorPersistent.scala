package org.renvano.visor.gui.pref

import org.renvano.grid.kernal.GridProductImpl
import org.renvano.grid.util.{GridUtils => U}
import java.util.Properties
import java.io._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.log.VisorLogger

trait VisorPersistent {
    /**
     * Every access except setPropertyUnsafe locks on this object, so the async store cannot see a
     * half-made change.
     */
    protected val prefs = new Properties()
    
    /**
     * Name of preferences file in user home directory.
     */
    def filename: String
    
    private val path = new File(System.getProperty("user.home") + File.separator + filename)
    
    final private val COPYRIGHT = "2014 Copyright (C) Example Corp"
    final private val VER = GridProductImpl.EDITION + "-" + GridProductImpl.VER
    final private val BUILD = GridProductImpl.BUILD.toString
    /**
     * Written by Properties.store as the header comment line of the file.
     */
    final private val COMMENT = COPYRIGHT + " Version: " + VER + "." + BUILD 
    
    /**
     * Sets default preference values before stored ones are loaded.
     */
    def initDefaults()
    
    /**
     * Init routine. Use [[initDefaults()]] method to override default values.
     */
    def init() {
        // Defaults go in first so load() overwrites them; keys absent from the file keep their
        // defaults.
        initDefaults()
        
        load()
    }
   
    /**
     * Stores preferences on disk.
     */
    protected def store() {
        // Runs on a spawned task, so the caller does not wait on disk I/O and failures are only
        // logged.
        spawn({
            val out = new FileOutputStream(path)
    
            try {
                prefs.synchronized {
                    prefs.store(out, COMMENT)
                }
            }
            catch {
                case e: Exception => VisorLogger.omg("Visor failed to store preferences.", e)
            }
            finally {
                U.close(out, null)
            }
        })
    }
    
    /**
     * Loads and sets preferences from storage.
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
            // A missing file leaves the defaults as they are.
            case ignored: FileNotFoundException => // No-op, this is fine.
            case e: Exception => VisorLogger.omg("Visor failed to load preferences.", e)
        }
        finally {
            U.close(in, null)
        }
    }
    
    /**
     * Store preference in memory.
     */
    protected def setPropertyUnsafe(key: String, value: Any) {
        // Neither locks nor writes to disk; the value persists only if a later store() runs.
        prefs.setProperty(key, value.toString)
    }

    /**
     * Store preference in memory and on disk.
     */
    def setProperty(key: String, value: Any) {
        prefs.synchronized {
            prefs.setProperty(key, value.toString)
        }

        // Each call rewrites the whole file.
        store()
    }

    /**
     * Tests whether property is set.
     */
    protected def hasProperty(key: String) =
        prefs.synchronized {
            prefs.containsKey(key)
        }

    /**
     * Tests whether or not all properties are set.
     */
    protected def hasProperties(keys: String*) = {
        assert(!keys.isEmpty)

        prefs.synchronized {
            keys find (key => !prefs.containsKey(key)) isEmpty
        }
    }

    /**
     * Tests whether or not compound property is set.
     */
    protected def hasCompoundProperty(key: String, parts: String*) = {
        assert(!parts.isEmpty)

        prefs.synchronized {
            // Checks "key.part" for each part, e.g. "win" with "x", "y" needs "win.x" and "win.y".
            parts find (part => !prefs.containsKey(key + "." + part)) isEmpty
        }
    }

    /**
     * Gets property with given key.
     */
    private def getProperty(key: String): String = {
        assert(key != null)

        prefs.synchronized {
            prefs.getProperty(key)
        }
    }

    /**
     * Gets string property with given key.
     */
    def getStringProperty(key: String, dflt: String = "", allowEmptyString: Boolean = true): String = {
        val value = getProperty(key)

        (if (allowEmptyString) value != null else value != null && !value.isEmpty) match {
            case true => value
            case false => dflt
        }
    }

    /**
     * Gets int property with given key.
     */
    def getIntProperty(key: String, dflt: Int = -1) =
        getProperty(key) match {
            case null => dflt
            // dflt covers only an absent key; a non-numeric value throws NumberFormatException.
            case v => v.toInt
        }

    /**
     * Gets long property with given key.
     */
    def getLongProperty(key: String, dflt: Long = -1) =
        getProperty(key) match {
            case null => dflt
            case v => v.toLong
        }

    /**
     * Gets boolean property with given key.
     */
    def getBoolProperty(key: String, dflt: Boolean = false) =
        getProperty(key) match {
            case null => dflt
            // Accepts "true"/"false" in any case; other text throws IllegalArgumentException.
            case v => v.toBoolean
        }
}
