package org.renvano.visor.gui.pref

import org.renvano.visor.utils._
import VisorDebug._

import java.io._
import java.util.Properties
import scala.io.Source
import scala.io.Codec._
import rapture.json._
import jsonBackends.scalaJson._
import org.renvano.visor.gui.log.VisorLogger._
import collection.mutable.ListBuffer
import scala.collection.Seq

import VisorPreferences._

/**
 *
 * Provides features for preferences persistent.
 */
trait VisorPersistent {
    /**
     * Initializes preferences defaults in memory.
     */
    protected def initDefaults()

    /**
     * Gets preferences file extension.
     */
    protected def extension: String

    /**
     * Parses given input stream and load preferences into memory.
     *
     * @param in Input stream with preferences.
     */
    protected def parse(in: InputStream)

    /**
     * Dumps in-memory preferences to provided output stream.
     *
     * @param out Output stream for preferences.
     * @param comment Comment to add to generated preferences.
     */
    protected def dump(out: OutputStream, comment: String)

    /**
     * Gets preferences file name.
     */
    private def file(): String = VISOR_GUI_HOME + "/user." + extension

    /**
     * Initialize persistent.
     */
    def init() {
        try {
            val f = new File(file())

            // Create file with defaults on initial run.
            if (!f.exists())
                // Without the file, the open below throws FileNotFoundException. If the store also
                // fails, that exception lands in the first handler and defaults are used.
                store()

            val in = new BufferedInputStream(new FileInputStream(f))

            try parse(in) finally in.close()
        }
        catch {
            case e: FileNotFoundException =>
                initDefaults()

                logError("Failed to find preferences file: " + file(), e)

            // Parse errors end up here as well. The in-memory state falls back to defaults, and
            // the file on disk is left as it was.
            case e: Throwable =>
                initDefaults()

                logError("Failed to read preferences from: " + file(), e)
        }
    }

    /**
     * Stores in-memory preferences to file.
     */
    protected def store() {
        assert(file() != null)

        try {
            val out = new BufferedOutputStream(new FileOutputStream(file()))

            try dump(out, "RenvaNo Visor GUI user preferences file") finally out.close()
        }
        catch {
            case e: Throwable =>
                logError("Failed to store preferences to: " + file(), e)
        }
    }

    /**
     * Synchronously stores in-memory preferences to file.
     */
    def save(): Unit = {
        // Locks on this, the same monitor reset() uses, so a save and a reset never write the file
        // at once.
        this.synchronized {
            store()
        }
    }

    /**
     * Resets all preferences to defaults.
     */
    def reset()
}

/**
 * Provides abstract trait for JSON-based preferences.
 */
trait VisorJsonPersistent extends VisorPersistent {
    /** JSON preferences. */
    protected var prefs = JsonBuffer.empty

    protected def extension = "json"

    protected def parse(in: InputStream) {
        prefs = JsonBuffer.parse(Source.fromInputStream(in).mkString).asInstanceOf[JsonBuffer]
    }

    protected def dump(out: OutputStream, comment: String) {
        import formatters.humanReadable._

        // The comment argument is not written. Bytes use the platform default charset.
        out.write(JsonBuffer.format(prefs).toString.getBytes)
    }

    /**
     * Resets JSON preferences to defaults.
     */
    def reset() {
        this.synchronized {
            // The buffer is cleared before initDefaults so that no stale keys survive, and store()
            // then overwrites the file.
            prefs = JsonBuffer.empty

            initDefaults()

            store()
        }
    }
}

/**
 * Provides abstract trait for properties-based preferences.
 */
trait VisorPropertiesPersistent extends VisorPersistent {
    /** Internal properties that hold preferences. */
    private val prefs = new Properties()

    protected def extension = "properties"

    protected def parse(in: InputStream) {
        // Properties.load reads the stream as ISO 8859-1. Properties.store escapes other
        // characters and adds a timestamp line after the comment.
        prefs.load(in)
    }

    protected def dump(out: OutputStream, comment: String) {
        prefs.store(out, comment)
    }

    /**
     * Checks if property with provided `key` exists.
     * Note that property key cannot be an empty string.
     *
     * @param key Property name to check.
     */
    protected def hasProperty(key: String): Boolean = {
        assert(key != null && key.nonEmpty)

        prefs.containsKey(key)
    }

    /**
     * Checks if properties with provided `keys` exist.
     * Note that property key cannot be an empty string.
     *
     * @param keys Property names to check.
     */
    protected def hasProperties(keys: String*): Boolean = {
        assert(keys.nonEmpty)

        keys.forall(prefs.containsKey)
    }

    /**
     * Sets property with provided `key` and `value`.
     * Note that property key cannot be an empty string.
     *
     * @param key Property key to set.
     * @param value Property value to set.
     */
    protected def setProperty(key: String, value: Any) {
        assert(key != null && key.nonEmpty)

        // The value is stored as its toString, so a null value throws here.
        prefs.setProperty(key, value.toString)
    }

    /**
     * Gets property for provided `key` or `null` if such property doesn't exist.
     * Note that property key cannot be an empty string.
     *
     * @param key Property key to get.
     */
    private def getProperty(key: String): String = {
        assert(key != null && key.nonEmpty)

        prefs.getProperty(key)
    }

    /**
     * Gets property for provided `key` and `dflt` value.
     * If property `key` is not found `dflt` string value will be returned.
     * Note that property key cannot be an empty string.
     *
     * @param key Property key to get.
     * @param dflt Default string value to return.
     * @param allowEmptyStr Whether or not empty string value considered to be `null` and default value
     *                      will be returned if empty value is retrieved.
     */
    protected def getStringProperty(key: String, dflt: String = "", allowEmptyStr: Boolean = true): String = {
        val value = getProperty(key)

        // Returns dflt when the key is missing, or when the value is empty and allowEmptyStr is
        // false. For example, with "" and allowEmptyStr false, dflt is returned.
        if (value == null || !(allowEmptyStr || !value.isEmpty)) dflt else value
    }

    /**
     * Gets property for provided `key` and `dflt` value.
     * If property `key` is not found or cannot be converted to boolean the `dflt` value will be returned.
     * Note that property key cannot be an empty string.
     *
     * @param key Property key to get.
     * @param dflt Default boolean value to return.
     */
    protected def getBoolProperty(key: String, dflt: Boolean = false): Boolean = {
        try {
            val value = getProperty(key)

            // toBoolean accepts only "true" or "false", ignoring case. Any other text throws and
            // yields dflt.
            if (value == null) dflt else value.toBoolean
        }
        catch {
            case e: Exception =>
                printStackTrace("Failed to read boolean value for property: " + key, e)

                dflt
        }
    }

    /**
     * Gets property for provided `key` and `dflt` value.
     * If property `key` is not found or cannot be converted to integer the `dflt` value will be returned.
     * Note that property key cannot be an empty string.
     *
     * @param key Property key to get.
     * @param dflt Default integer value to return.
     */
    protected def getIntProperty(key: String, dflt: Int = -1): Int = {
        try {
            val value = getProperty(key)

            // Text that is not a plain integer, such as " 5" or "5.0", throws
            // NumberFormatException and yields dflt.
            if (value == null) dflt else value.toInt
        }
        catch {
            case e: Exception =>
                printStackTrace("Failed to read integer value for property: " + key, e)

                dflt
        }
    }

    /**
     * Gets property for provided `key` and `dflt` value.
     * If property `key` is not found or cannot be converted to long the `dflt` value will be returned.
     * Note that property key cannot be an empty string.
     *
     * @param key Property key to get.
     * @param dflt Default long value to return.
     */
    protected def getLongProperty(key: String, dflt: Long = -1): Long = {
        try {
            val value = getProperty(key)

            if (value == null) dflt else value.toLong
        }
        catch {
            case e: Exception =>
                printStackTrace("Failed to read long value for property: " + key, e)

                dflt
        }
    }

    /**
     * Tries to load property values by calling apply method on passed in function on each property value.
     *
     * @param propName Property name prefix to load.
     * @param f Function to transform property to object.
     */
    protected def properties[T](propName: String, f: (String) => T): Seq[T] = {
        assert(propName != null)

        val buf = ListBuffer.empty[T]

        // Reads propName.0, propName.1 and so on until the first missing or empty value. For
        // example, x.0=a, x.1=b with x.2 absent gives Seq(a, b). An entry after a gap is never
        // reached.
        var v: String = ""
        var cnt: Int = 0

        try {
            do {
                v = getStringProperty(propName + "." + cnt)

                if (!v.isEmpty) {
                    buf += f(v)

                    cnt += 1
                }
            }
            while(!v.isEmpty)
        }
        catch {
            // If f throws, the values collected before the failure are still returned.
            case e: Throwable =>
                omg("Visor failed to get user property: " + propName, e)
        }

        buf
    }

    /**
     * Adds value to the property history.
     *
     * @param value Value to add.
     * @param propName Properties prefix.
     * @param limit History limit.
     */
    protected def addProperty(value: String, propName: String, limit: Int) {
        // The key propName itself always holds the latest value. The numbered keys hold the
        // distinct history.
        val seq = properties(propName, (v: String) => v)

        setProperty(propName, value)

        // A value already in the history leaves the numbered keys unchanged and in their old
        // order.
        if (!seq.contains(value)) {
            // With limit 3 and history (a, b, c), adding d gives (b, c, d), rewritten as
            // propName.0 through propName.2.
            val paths = if (seq.size == limit) seq.drop(1) :+ value else seq :+ value

            var cnt = 0

            paths.foreach(v => {
                prefs.put(propName + "." + cnt, v)

                cnt += 1
            })
        }
    }

    /**
     * Removes property with specified key.
     *
     * @param key Property key to remove with.
     */
    protected def removeProperty(key: String) {
        assert(key != null && key.nonEmpty)

        prefs.remove(key)
    }
}
