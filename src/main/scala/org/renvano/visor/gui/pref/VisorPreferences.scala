/*
 * Keeps the Visor GUI's user settings as named properties in the persistent store inherited from
 * VisorPersistent, with typed getters that fall back to defaults and setters that notify
 * listeners. Plain setters go through the overridden setProperty, which writes the value and then
 * calls every registered listener whose name set contains that property. Compound values (log
 * font, heat maps, main frame size, location and state) are written as several sub-keys inside one
 * prefs lock, followed by a single store(). The font and heat-map setters then notify once under
 * their base name, while the frame setters notify no one. initDefaults writes the baseline values
 * without storing, and reset adds the store call. History settings are single strings of
 * '|'-separated entries that are parsed again on every read.
 */
package org.renvano.visor.gui.pref

import java.awt.{Dimension, GraphicsEnvironment, Font, Point}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorHeatMap
import org.renvano.visor.gui.model.data.{VisorConnectionKind, VisorServerAddress}
import org.renvano.visor.gui.model.data.VisorConnectionKind._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Visor preferences.
 */
object VisorPreferences extends VisorPersistent {
    /**
     * Maps each registration key to its pair of watched preference names and callback. The map is
     * immutable and each change replaces it under listenersLock. Being volatile lets the replaced
     * map be seen by other threads.
     */
    @volatile private[this] var listeners = Map.empty[AnyRef, (Set[String], String => Unit)]

    /**
     * A lock used only for the listener map, apart from the prefs lock that guards property
     * values. Notification and registration serialize on it, so a register call waits until any
     * running notification round has finished.
     */
    private val listenersLock = new Object()

    /**
     * Calls, in map order, every listener whose watched set holds the exact name given. For
     * example, a listener on Set("logTab.font") fires for setLogFont but not for the ".name"
     * sub-key. The loop walks the map value read at its start. A callback that registers or
     * unregisters on the same thread re-enters the lock and changes only later rounds.
     */
    private[this] def notifyListeners(pref: String) {
        // Property names are matched against Set.contains, so a null name is rejected up front.
        assert(pref != null)

        listenersLock.synchronized {
            listeners foreach (p => if (p._2._1.contains(pref)) p._2._2(pref))
        }
    }

    /**
     * Registers new listener for given preferences.
     *
     * @param key Key to use this listener. Only one key can be associated with
     *      one listener at a time.
     * @param events Set of event types to listen for.
     * @param f Listener closure.
     */
    def register(key: AnyRef, events: Set[String], f: String => Unit) {
        // The key, the name set and the callback are all required.
        assert(key != null)
        assert(events != null)
        assert(f != null)

        listenersLock.synchronized {
            // A key that is already present is left as it is and the new names and callback are
            // dropped. To replace a listener, call unregister with the key first.
            if (!listeners.contains(key))
                listeners += key -> (events -> f)
        }
    }

    /**
     * Removes preferences listener by its key.
     *
     * @param key Key of the listener to remove.
     */
    def unregister(key: AnyRef) {
        assert(key != null)

        listenersLock.synchronized {
            // Removing a key that was never registered leaves the map unchanged.
            listeners -= key
        }
    }

    /**
     * {@inheritDoc}
     */
    override def setProperty(key: String, value: Any) {
        // The write happens before notification, so a callback that reads the property back gets
        // the new value.
        super.setProperty(key, value)

        // Listeners are told the exact key that was written. Compound setters that bypass this
        // method notify under their base name instead.
        notifyListeners(key)
    }

    /**
     * {@inheritDoc}
     */
    @impl def filename: String = {
        ".visor"
    }

    /** Default minimum width. */
    final val DEFAULT_MIN_WIDTH = 1295

    /** Default minimum height. */
    final val DEFAULT_MIN_HEIGHT = 728

    final val EDGE_OF_TABBED_PANE_MODES = 780

    /** Default minimum size. */
    final val DEFAULT_MIN_SIZE = new Dimension(DEFAULT_MIN_WIDTH, DEFAULT_MIN_HEIGHT)

    /**
     * Returned by getRefreshFreq when no value is stored, and written by initDefaults.
     */
    final val DFLT_REFRESH_FREQ = 3000L

    final val DFLT_EVENTS_THROTTLE = 60000L

    /**
     * The MIN, DFLT and MAX bounds for log, network and file manager buffers are given for callers
     * to enforce. The setters below store whatever size they receive, unchecked.
     */
    final val MIN_LOG_BUFFER = 500

    final val DFLT_LOG_BUFFER = 5000

    final val MAX_LOG_BUFFER = 5000

    final val MIN_LOG_NETWORK_BUFFER = 64

    final val DFLT_LOG_NETWORK_BUFFER = 320

    final val MAX_LOG_NETWORK_BUFFER = 640

    final val MIN_FILE_MANAGER_BUFFER = 64

    final val DFLT_FILE_MANAGER_BUFFER = 256

    final val MAX_FILE_MANAGER_BUFFER = 4096

    final val MIN_FILE_MANAGER_PATH_HISTORY_SIZE = 3

    final val DFLT_FILE_MANAGER_PATH_HISTORY_SIZE = 15

    final val MAX_FILE_MANAGER_PATH_HISTORY_SIZE = 100

    final val DFLT_REGEXP = false

    final val DFLT_AUTO_CONNECT = true

    final val DFLT_CONNECT_PORT = 11211

    /**
     * Evaluates to "localhost:11211". It is the address history read back when no history is
     * stored.
     */
    final val DFLT_CONNECT_ADDRESS = "localhost:" + DFLT_CONNECT_PORT

    final val DFLT_LOG_FONT = VisorTheme.MONO_SPACED_FONT

    final val DFLT_CACHE_SIZE_SAMPLING = 10

    final val DFLT_CACHE_SIZE_SAMPLING_DISABLED = false

    private final val DFLT_COMPUTE_SHOW_SYSTEM_TASKS = false

    private final val DFLT_MONGO_SHOW_EMPTY_COLLECTIONS = false

    /** Default HDFS host. */
    final val DFLT_HDFS_HOST = "localhost"

    /**
     * Read once, when the object is initialized, from the JVM's user.name property.
     */
    final val DFLT_HDFS_USER = System.getProperty("user.name")

    final val DFLT_HDFS_DIR = "/"

    final val DFLT_HDFS_PORT = 9000

    /** CPU load renderer preference name. */
    final val CPU_LOAD_RENDERER_PROP = "renderers.cpu.load"

    /** GC load renderer preference name. */
    final val GC_LOAD_RENDERER_PROP = "renderers.gc.load"

    /** Free heap renderer preference name. */
    final val FREE_HEAP_RENDERER_PROP = "renderers.free.heap"

    /** GGFS free renderer preference name. */
    final val GGFS_FREE_SPACE_RENDERER_PROP = "renderers.ggfs.free"

    /** Cache hit renderer preference name. */
    final val CACHE_HITS_RENDERER_PROP = "renderers.cache.hits"

    /** Cache reads renderer preference name. */
    final val CACHE_READS_RENDERER_PROP = "renderers.cache.reads"

    /** Cache commits renderer preference name. */
    final val CACHE_COMMITS_RENDERER_PROP = "renderers.cache.commits"

    /** Cache deviation by partition renderer preference name. */
    final val CACHE_DEVIATION_PARTS_PROP = "renderers.cache.deviation.parts"

    /** Cache deviation by keys renderer preference name. */
    final val CACHE_DEVIATION_KEYS_PROP = "renderers.cache.deviation.keys"

    /** GGFS profiler uniformity renderer preference name. */
    final val GGFS_PROFILER_UNIFORMITY_RENDERER_PROP = "renderers.ggfs.profiler.uniformity"

    /**
      * Default heat maps.
      */
    final val DFLT_HEAT_MAPS = Map(
        CPU_LOAD_RENDERER_PROP -> new VisorHeatMap(0, 50, 90, 95),
        GC_LOAD_RENDERER_PROP -> new VisorHeatMap(0, 50, 90, 95),
        FREE_HEAP_RENDERER_PROP -> new VisorHeatMap(90, 70, 30, 0),
        GGFS_FREE_SPACE_RENDERER_PROP -> new VisorHeatMap(90, 10, 5, 0),
        CACHE_HITS_RENDERER_PROP -> new VisorHeatMap(-1, 60, 40, 0),
        CACHE_READS_RENDERER_PROP -> new VisorHeatMap(-1, 60, 40, 0),
        CACHE_COMMITS_RENDERER_PROP -> new VisorHeatMap(-1, 95, 90, 0),
        CACHE_DEVIATION_PARTS_PROP -> new VisorHeatMap(0, 2, 5, 10),
        CACHE_DEVIATION_KEYS_PROP -> new VisorHeatMap(0, 2, 5, 10),
        GGFS_PROFILER_UNIFORMITY_RENDERER_PROP -> new VisorHeatMap(-1, 80, 30, 0)
    )

    /**
     * The private *_PROP names below are keys in the preference store. Changing one makes
     * previously saved values under the old key unreachable.
     */
    private final val CONNECT_AUTO_PROP = "connect.auto"

    private final val UNIX_TERMINAL_NAME_PROP = "unix.terminal.name"

    private final val LAST_LAST_CONNECTION_KIND_PROP = "connect.auto.last"

    private final val CONNECT_ADDRESS_HISTORY_PROP = "connect.external.address.history"

    private final val CONNECT_CONFIG_HISTORY_PROP = "connect.internal.config.history"

    private final val START_NODES_CONFIG_HISTORY_PROP = "start.nodes.config.history"

    private final val START_LOCAL_NODES_PATH = "start.local.path"

    private final val MAIN_FRAME_WIDTH_PROP = "main.frame.width"

    private final val MAIN_FRAME_HEIGHT_PROP = "main.frame.height"

    private final val MAIN_FRAME_LOCATION_X_PROP = "main.frame.location.x"

    private final val MAIN_FRAME_LOCATION_Y_PROP = "main.frame.location.y"

    /** Application frame state. */
    private final val MAIN_FRAME_STATE_PROP = "main.frame.state"

    /**
     * These names and the ones nearby start with "cindy." and are otherwise ordinary keys.
     */
    private final val REFRESH_FREQ_PROP = "cindy.refreshFreq"

    private final val EVENTS_THROTTLE_PROP = "cindy.eventsThrottle"

    private final val LOG_BUFFER_PROP = "logTab.buffer"

    private final val LOG_NETWORK_BUFFER_PROP = "logTab.networkBuffer"

    final val LOG_FONT_PROP = "logTab.font"

    private final val FILE_MANAGER_BUFFER_PROP = "filemanager.buffer"

    private final val FILE_SEARCH_REGEXP = "filemanager.search.regexp"

    private final val FILE_SEARCH_HIDDEN = "filemanager.search.includeHidden"

    private final val FILE_SEARCH_DIRS = "filemanager.search.includeDirectories"

    final val FILE_MANAGER_PATH_HISTORY_SIZE_PROP = "filemanager.path.history.size"

    private final val CACHE_SIZE_SAMPLING_PROP = "cindy.cacheSizeSampling"

    private final val CACHE_SIZE_SAMPLING_DISABLED_PROP = "cindy.cacheSizeSamplingDisabled"

    private final val COMPUTE_SHOW_SYSTEM_TASKS_PROP = "compute.tab.show.systemTasks"

    private final val MONGO_SHOW_EMPTY_COLLECTIONS_PROP = "mongo.tab.show.emptyCollections"

    final val TELEMETRY_ENABLED_PROP = "telemetry.enabled"

    /**
     * The TELEMETRY_TRIGGER patterns that follow all share this prefix. Each carries a %s that
     * callers fill in, for example with String.format, before use.
     */
    private final val TELEMETRY_TRIGGER = "telemetry.trigger."

    final val TELEMETRY_TRIGGER_ACTIVE_PROP = TELEMETRY_TRIGGER + "%s.active"

    final val TELEMETRY_TRIGGER_VALUE_PROP = TELEMETRY_TRIGGER + "%s.value"

    final val TELEMETRY_TRIGGER_GRACE_PROP = TELEMETRY_TRIGGER + "%s.grace"

    final val TELEMETRY_TRIGGER_GROUP_GRACE_PROP = TELEMETRY_TRIGGER + "group.%s.grace"

    /**
     * A pattern with two %s slots. CHART_SERIES_SELECTED_PROP adds a third slot for the series.
     */
    final val CHART_SPAN_PROP = "%s.%s.span"

    final val CHART_SERIES_SELECTED_PROP = "%s.%s.%s.selected"

    private final val HDFS_CONNECT_DLG_LAST = "hdfs.dlg.last"

    final val HDFS_CONNECT_DLG_LAST_HOST = HDFS_CONNECT_DLG_LAST + ".host"

    final val HDFS_CONNECT_DLG_LAST_USER = HDFS_CONNECT_DLG_LAST + ".user"

    final val HDFS_CONNECT_DLG_LAST_DIR = HDFS_CONNECT_DLG_LAST + ".dir"

    final val HDFS_CONNECT_DLG_LAST_PORT = HDFS_CONNECT_DLG_LAST + ".port"

    /**
     * @param host Last used DFS host.
     */
    def setHdfsHost(host: String) {
        // Goes through setProperty, so listeners on HDFS_CONNECT_DLG_LAST_HOST are notified.
        setProperty(HDFS_CONNECT_DLG_LAST_HOST, host)
    }

    /**
     * @return Last used HDFS host.
     */
    def getHdfsHost: String = {
        // The literal default equals DFLT_HDFS_HOST, but the two are separate values.
        getStringProperty(HDFS_CONNECT_DLG_LAST_HOST, "localhost")
    }

    /**
     * @param user User name.
     */
    def setHdfsUser(user: String) {
        setProperty(HDFS_CONNECT_DLG_LAST_USER, user)
    }

    /**
     * @return Last used HDFS user.
     */
    def getHdfsUser: String = {
        // allowEmptyString = false is passed so that a stored empty user name gives way to the JVM
        // user name.
        getStringProperty(HDFS_CONNECT_DLG_LAST_USER, DFLT_HDFS_USER, allowEmptyString = false)
    }

    /**
     * @param dir Default directory.
     */
    def setHdfsInitialDir(dir: String) {
        setProperty(HDFS_CONNECT_DLG_LAST_DIR, dir)
    }

    /**
     * @return Last used HDFS path.
     */
    def getHdfsInitialDir: String = {
        // The literal "/" equals DFLT_HDFS_DIR, but the two are separate values.
        getStringProperty(HDFS_CONNECT_DLG_LAST_DIR, "/")
    }

    /**
     * @param port Port number.
     */
    def setHdfsPort(port: Int) {
        setProperty(HDFS_CONNECT_DLG_LAST_PORT, port)
    }

    /**
     * @return Last used HDFS port.
     */
    def getHdfsPort: Int = {
        getIntProperty(HDFS_CONNECT_DLG_LAST_PORT, DFLT_HDFS_PORT)
    }

    /**
     * Sets start local nodes path.
     *
     * @param path Start local nodes path.
     */
    def setLocalStartPath(path: String) {
        setProperty(START_LOCAL_NODES_PATH, path)
    }

    /**
     * @return Start local path.
     */
    def getLocalStartPath: String = {
        // The only getter here that passes no explicit default to getStringProperty.
        getStringProperty(START_LOCAL_NODES_PATH)
    }

    /**
     * Sets refresh frequency.
     *
     * @param freq Refresh frequency.
     */
    def setRefreshFreq(freq: Long) {
        setProperty(REFRESH_FREQ_PROP, freq)
    }

    /**
     * @return Refresh frequency.
     */
    def getRefreshFreq: Long = {
        getLongProperty(REFRESH_FREQ_PROP, DFLT_REFRESH_FREQ)
    }

    /**
     * Sets events throttle.
     *
     * @param throttle Events throttle.
     */
    def setEventsThrottle(throttle: Long) {
        setProperty(EVENTS_THROTTLE_PROP, throttle)
    }

    /**
     * Sets Unix terminal name to open log files with.
     *
     * @param name Terminal name.
     */
    def setUnixTerminalName(name: String) {
        setProperty(UNIX_TERMINAL_NAME_PROP, name)
    }

    /**
     * @return Events throttle.
     */
    def getEventsThrottle: Long = {
        getLongProperty(EVENTS_THROTTLE_PROP, DFLT_EVENTS_THROTTLE)
    }

    /**
     * Sets log output size.
     *
     * @param sz log output size.
     */
    def setLogBuffer(sz: Int) {
        // The size is stored as given. MIN_LOG_BUFFER and MAX_LOG_BUFFER are not applied here.
        setProperty(LOG_BUFFER_PROP, sz)
    }

    /**
     * @return Log output size.
     */
    def getLogBuffer: Int = {
        getIntProperty(LOG_BUFFER_PROP, DFLT_LOG_BUFFER)
    }

    /**
     * Sets network log fetch size.
     *
     * @param sz Network log fetch size.
     */
    def setLogNetworkBuffer(sz: Int) {
        setProperty(LOG_NETWORK_BUFFER_PROP, sz)
    }

    /**
     * @return Network log fetch size.
     */
    def getLogNetworkBuffer: Int = {
        getIntProperty(LOG_NETWORK_BUFFER_PROP, DFLT_LOG_NETWORK_BUFFER)
    }

    /**
     * Sets file manager buffer size.
     *
     * @param sz file manager buffer size.
     */
    def setFileManagerBuffer(sz: Int) {
        setProperty(FILE_MANAGER_BUFFER_PROP, sz)
    }

    /**
      * @return file manager buffer size.
      */
    def getFileManagerBuffer: Int = {
        getIntProperty(FILE_MANAGER_BUFFER_PROP, DFLT_FILE_MANAGER_BUFFER)
    }

    /**
      * @return file manager path history size.
      */
    def getFileManagerPathHistorySize: Int = {
        // The default of 15 is also written by initDefaults, unlike the file manager buffer
        // default.
        getIntProperty(FILE_MANAGER_PATH_HISTORY_SIZE_PROP, DFLT_FILE_MANAGER_PATH_HISTORY_SIZE)
    }

    /**
      * @param sz file manager path history size.
      */
    def setFileManagerPathHistorySize(sz: Int) {
        setProperty(FILE_MANAGER_PATH_HISTORY_SIZE_PROP, sz)
    }

    /**
      * @param regexp Use regexp.
      */
    def setFileSearchRegexp(regexp: Boolean) {
        setProperty(FILE_SEARCH_REGEXP, regexp)
    }

    /**
      * @return use regexp.
      */
    def getFileSearchRegexp: Boolean = {
        getBoolProperty(FILE_SEARCH_REGEXP, DFLT_REGEXP)
    }

    /**
      * @param hidden search in hidden files.
      */
    def setFileSearchHidden(hidden: Boolean) {
        setProperty(FILE_SEARCH_HIDDEN, hidden)
    }

    /**
      * @return search in hidden files.
      */
    def getFileSearchHidden: Boolean = {
        // No DFLT_ constant exists for this flag, so false is given inline. The same holds for
        // getFileSearchDirs.
        getBoolProperty(FILE_SEARCH_HIDDEN, dflt = false)
    }

    /**
      * @param hidden search in directories.
      */
    def setFileSearchDirs(hidden: Boolean) {
        setProperty(FILE_SEARCH_DIRS, hidden)
    }

    /**
      * @return search in directories.
      */
    def getFileSearchDirs: Boolean = {
        getBoolProperty(FILE_SEARCH_DIRS, dflt = false)
    }

    /**
     * Sets cache size sampling.
     *
     * @param s Nodes to sample.
     */
    def setCacheSizeSampling(s: Int) {
        setProperty(CACHE_SIZE_SAMPLING_PROP, s)
    }

    /** Gets cache size sampling.
     *
     * @return Nodes to sample.
     */
    def getCacheSizeSampling: Int = {
        getIntProperty(CACHE_SIZE_SAMPLING_PROP, DFLT_CACHE_SIZE_SAMPLING)
    }

    /**
     * Sets if cache size sampling is disabled.
     *
     * @param disabled If cache size sampling is disabled.
     */
    def setCacheSizeSamplingDisabled(disabled: Boolean) {
        setProperty(CACHE_SIZE_SAMPLING_DISABLED_PROP, disabled)
    }

    /**
     * Gets if cache size sampling is disabled.
     *
     * @return If cache size sampling is disabled.
     */
    def isCacheSizeSamplingDisabled: Boolean = {
        getBoolProperty(CACHE_SIZE_SAMPLING_DISABLED_PROP, DFLT_CACHE_SIZE_SAMPLING_DISABLED)
    }

    /**
     * Sets font for logs area.
     *
     * @param font Font for logs area.
     */
    def setLogFont(font: Font) {
        // The three font fields are written under one prefs lock, so a reader holding that lock
        // never sees a mix of old and new fields.
        prefs.synchronized {
            setPropertyUnsafe(LOG_FONT_PROP + ".name", font.getName)
            setPropertyUnsafe(LOG_FONT_PROP + ".style", font.getStyle)
            setPropertyUnsafe(LOG_FONT_PROP + ".size", font.getSize)
        }

        // store() runs once, after all three sub-keys are in place.
        store()

        // Notifies under the base name LOG_FONT_PROP, not the ".name", ".style" and ".size"
        // sub-keys. Listeners must watch LOG_FONT_PROP to hear font changes.
        notifyListeners(LOG_FONT_PROP)
    }

    /**
     * @return Font for logs area.
     */
    def getLogFont: Font = {
        // The saved family name is used only if this machine's graphics environment reports it as
        // available. For example, a stored name that is not installed falls through to
        // DFLT_LOG_FONT.
        if (GraphicsEnvironment.getLocalGraphicsEnvironment.getAvailableFontFamilyNames.contains(
            getStringProperty(LOG_FONT_PROP + ".name"))) {
            // Style and size are read without defaults, so they rely on the values that
            // initDefaults or setLogFont wrote together with the name.
            new Font(
                getStringProperty(LOG_FONT_PROP + ".name"),
                getIntProperty(LOG_FONT_PROP + ".style"),
                getIntProperty(LOG_FONT_PROP + ".size")
            )
        }
        else
            DFLT_LOG_FONT
    }

    /**
     * Sets auto-connect flag.
     *
     * @param f Auto-connect flag.
     */
    def setAutoConnect(f: Boolean) {
        setProperty(CONNECT_AUTO_PROP, f)
    }

    /**
     * @return Auto-connect flag.
     */
    def isAutoConnect: Boolean = {
        getBoolProperty(CONNECT_AUTO_PROP, DFLT_AUTO_CONNECT)
    }

    /**
     * Sets connection type last used.
     *
     * @param f Connection type last used.
     */
    def setLastConnectionKind(f: VisorConnectionKind) {
        // getLastConnectionKind reads this value back as a string and looks it up by enum name.
        setProperty(LAST_LAST_CONNECTION_KIND_PROP, f)
    }

    /**
     * Gets connection type last used.
     *
     * @return Connection type last used.
     */
    def getLastConnectionKind = {
        // Enumeration.withName throws NoSuchElementException when the stored string names no
        // VisorConnectionKind value. INTERNAL's name is the default when nothing is stored.
        VisorConnectionKind.withName(getStringProperty(LAST_LAST_CONNECTION_KIND_PROP, INTERNAL.toString))
    }

    /**
     * @return Get path of configuration used on last connect.
     */
    def getConnectConfigPath: String = {
        // The history maps each config path to a timestamp. The path with the largest timestamp is
        // taken as the last used.
        val hist = getConnectConfigHistory

        // Example: the history "a.xml=100|b.xml=200" gives "b.xml". An empty history gives "".
        if (hist.nonEmpty) hist.maxBy(_._2)._1 else ""
    }

    /**
     * @return Get last used endpoint address.
     */
    def getConnectAddress: VisorServerAddress = {
        // Picks the address with the greatest lastUsed from the parsed history. With no stored
        // history, the single default "localhost:11211" entry is returned.
        getConnectAddressHistory.maxBy(_.lastUsed)
    }

    /**
     * @return Get path of configuration used on start local node.
     */
    def getStartNodeConfigPath: String = {
        val hist = getStartNodesConfigHistory

        // Same rule as getConnectConfigPath, applied to the start-nodes history.
        if (hist.nonEmpty) hist.maxBy(_._2)._1 else ""
    }

    /**
     * @param hist Address history of connection to external node.
     */
    def setConnectAddressHistory(hist: String) {
        // The caller passes the whole history already joined with '|'. Each entry must be readable
        // by VisorServerAddress.read.
        setProperty(CONNECT_ADDRESS_HISTORY_PROP, hist)
    }

    /**
     * @return Address history of connection to external node.
     */
    def getConnectAddressHistory: Seq[VisorServerAddress] = {
        // allowEmptyString = false makes an empty stored value fall back to DFLT_CONNECT_ADDRESS.
        val h = getStringProperty(CONNECT_ADDRESS_HISTORY_PROP, dflt = DFLT_CONNECT_ADDRESS, allowEmptyString = false)

        // Exact duplicate entries are dropped before parsing. Entries that differ in any character
        // are both parsed.
        h.split('|').distinct.map(s => VisorServerAddress.read(s)).toSeq
    }

    /**
     * Gets cached nodes configuration path and time.
     *
     * @return Cached nodes configuration path.
     */
    private[this] def getConfigHistory(prop: String): scala.collection.immutable.Map[String, Long] = {
        // An unset or empty value gives "", which the filter below turns into an empty map.
        val h = getStringProperty(prop, dflt = "", allowEmptyString = false)

        // Each '|'-separated entry must have the form path=millis. For example,
        // "x.xml=5|y.xml=9|x.xml=5" becomes Map(x.xml -> 5, y.xml -> 9).
        h.split('|').distinct.filter(s => s.nonEmpty).map(s => {
            val lst = s.split("=")

            // When one path appears with two different numbers, toMap keeps the later one in the
            // string.
            lst(0) -> lst(1).toLong
        }).toMap
    }

    /**
     * @param hist Configuration history used on connect to grid.
     */
    def setConnectConfigHistory(hist: String) {
        // The string is stored as given. getConfigHistory parses it on each read.
        setProperty(CONNECT_CONFIG_HISTORY_PROP, hist)
    }

    /**
     * @return Gets connect config history with last modification times.
     */
    def getConnectConfigHistory: scala.collection.immutable.Map[String, Long] = {
        getConfigHistory(CONNECT_CONFIG_HISTORY_PROP)
    }

    /**
     * Sets configuration history used on start nodes.
     *
     * @param hist Configuration history used on start nodes.
     */
    def setStartNodesConfigHistory(hist: String) {
        setProperty(START_NODES_CONFIG_HISTORY_PROP, hist)
    }

    /**
     * @return Gets start nodes config history with last modification times.
     */
    def getStartNodesConfigHistory: scala.collection.immutable.Map[String, Long] = {
        getConfigHistory(START_NODES_CONFIG_HISTORY_PROP)
    }

    /**
     * Sets flag - should Compute tab show system tasks or not.
     *
     * @param f Flag - should Compute tab show system tasks or not.
     */
    def setShowSystemTasks(f: Boolean) {
        setProperty(COMPUTE_SHOW_SYSTEM_TASKS_PROP, f)
    }

    /**
     * @return Flag - should Compute tab show system tasks or not.
     */
    def isShowSystemTasks: Boolean = {
        getBoolProperty(COMPUTE_SHOW_SYSTEM_TASKS_PROP, DFLT_COMPUTE_SHOW_SYSTEM_TASKS)
    }

    /**
     * Sets flag - should Mongo tab show empty collections or not.
     *
     * @param f Flag - should Mongo tab show empty collections or not.
     */
    def setShowEmptyMongoCollections(f: Boolean) {
        setProperty(MONGO_SHOW_EMPTY_COLLECTIONS_PROP, f)
    }

    /**
     * @return Flag - should Mongo tab show empty collections or not.
     */
    def isShowEmptyMongoCollections: Boolean = {
        getBoolProperty(MONGO_SHOW_EMPTY_COLLECTIONS_PROP, DFLT_MONGO_SHOW_EMPTY_COLLECTIONS)
    }

    /**
     * Sets heat map with given name..
     *
     * @param name Heat map name.
     * @param value Heat map values.
     */
    def setHeatMap(name: String, value: VisorHeatMap) {
        // Writes the four bounds under one prefs lock, so getHeatMap, which takes the same lock,
        // sees either all old values or all new ones.
        prefs.synchronized {
            setPropertyUnsafe(name + ".blue", value.blue)
            setPropertyUnsafe(name + ".green", value.green)
            setPropertyUnsafe(name + ".yellow", value.yellow)
            setPropertyUnsafe(name + ".red", value.red)
        }

        store()

        // Notifies under the heat map's base name, such as CPU_LOAD_RENDERER_PROP, which renderers
        // can watch.
        notifyListeners(name)
    }

    /**
     * @param name Heat map name.
     * @return Heat map with given name.
     */
    def getHeatMap(name: String): VisorHeatMap = {
        prefs.synchronized {
            // The stored bounds are used only when all four sub-keys exist. Otherwise the built-in
            // map for that name applies.
            if (hasCompoundProperty(name, "blue", "green", "yellow", "red"))
                new VisorHeatMap(
                    getIntProperty(name + ".blue"),
                    getIntProperty(name + ".green"),
                    getIntProperty(name + ".yellow"),
                    getIntProperty(name + ".red")
                )
            else
                // Map.apply throws NoSuchElementException for a name that is neither stored nor in
                // DFLT_HEAT_MAPS.
                DFLT_HEAT_MAPS(name)
        }
    }

    /**
     * Sets application main frame size.
     *
     * @param dim Frame size.
     */
    def setMainFrameSize(dim: Dimension) {
        prefs.synchronized {
            setPropertyUnsafe(MAIN_FRAME_WIDTH_PROP, dim.width)
            setPropertyUnsafe(MAIN_FRAME_HEIGHT_PROP, dim.height)
        }
        
        // The frame size, location and state setters call store() but notify no listeners.
        store()
    }

    /**
     * @return Size of application main frame.
     */
    def getMainFrameSize: Dimension = {
        prefs.synchronized {
            // Both dimensions must be present. A lone width or height is ignored and
            // DEFAULT_MIN_SIZE (1295 x 728) is returned.
            if (hasProperties(MAIN_FRAME_WIDTH_PROP, MAIN_FRAME_HEIGHT_PROP))
                new Dimension(
                    getIntProperty(MAIN_FRAME_WIDTH_PROP),
                    getIntProperty(MAIN_FRAME_HEIGHT_PROP)
                )
            else
                DEFAULT_MIN_SIZE
        }
    }

    /**
     * Sets location of application main frame.
     *
     * @param location New frame location.
     */
    def setMainFrameLocation(location: Point) {
        prefs.synchronized {
            // Negative coordinates are stored as 0, so (-8, 120) is saved as (0, 120).
            // getMainFrameLocation therefore never returns negative values from this setter.
            setPropertyUnsafe(MAIN_FRAME_LOCATION_X_PROP, if (location.x > 0) location.x else 0)
            setPropertyUnsafe(MAIN_FRAME_LOCATION_Y_PROP, if (location.y > 0) location.y else 0)
        }

        store()
    }

    /**
     * @return Location of application main frame if it was set, `None` otherwise.
     */
    def getMainFrameLocation: Option[Point] = {
        prefs.synchronized {
            // None when either coordinate is missing, so the caller picks a position itself.
            if (hasProperties(MAIN_FRAME_LOCATION_X_PROP, MAIN_FRAME_LOCATION_Y_PROP))
                Some(
                    new Point(
                        getIntProperty(MAIN_FRAME_LOCATION_X_PROP),
                        getIntProperty(MAIN_FRAME_LOCATION_Y_PROP)
                    )
                )
            else
                None
        }
    }

    /**
     * Sets application frame state.
     *
     * @param state frame state.
     */
    def setMainFrameState(state: Int) {
        prefs.synchronized {
            // The state is stored as a bare Int, in whatever encoding the caller uses.
            setPropertyUnsafe(MAIN_FRAME_STATE_PROP, state)
        }

        store()
    }

    /**
     * @return State of application main frame.
     */
    def getMainFrameState: Option[Int] = {
        prefs.synchronized {
            // None means no state has been saved yet.
            if (hasProperties(MAIN_FRAME_STATE_PROP))
                Some(getIntProperty(MAIN_FRAME_STATE_PROP))
            else
                None
        }
    }

    /**
      * Initialization.
      */
    @impl def initDefaults() {
        // Writes the defaults without calling store() or notifying listeners. reset() adds the
        // store. HDFS, history, search and file-manager-buffer keys are not written here and keep
        // any earlier value.
        prefs.synchronized {
            setPropertyUnsafe(CONNECT_AUTO_PROP, DFLT_AUTO_CONNECT)
            setPropertyUnsafe(MAIN_FRAME_WIDTH_PROP, DEFAULT_MIN_WIDTH)
            setPropertyUnsafe(MAIN_FRAME_HEIGHT_PROP, DEFAULT_MIN_HEIGHT)
            setPropertyUnsafe(REFRESH_FREQ_PROP, DFLT_REFRESH_FREQ)
            setPropertyUnsafe(EVENTS_THROTTLE_PROP, DFLT_EVENTS_THROTTLE)
            setPropertyUnsafe(LOG_BUFFER_PROP, DFLT_LOG_BUFFER)
            setPropertyUnsafe(LOG_NETWORK_BUFFER_PROP, DFLT_LOG_NETWORK_BUFFER)
            setPropertyUnsafe(LOG_FONT_PROP + ".name", DFLT_LOG_FONT.getName)
            setPropertyUnsafe(LOG_FONT_PROP + ".style", DFLT_LOG_FONT.getStyle)
            setPropertyUnsafe(LOG_FONT_PROP + ".size", DFLT_LOG_FONT.getSize)
            setPropertyUnsafe(CACHE_SIZE_SAMPLING_PROP, DFLT_CACHE_SIZE_SAMPLING)
            setPropertyUnsafe(CACHE_SIZE_SAMPLING_DISABLED_PROP, DFLT_CACHE_SIZE_SAMPLING_DISABLED)
            setPropertyUnsafe(FILE_MANAGER_PATH_HISTORY_SIZE_PROP, DFLT_FILE_MANAGER_PATH_HISTORY_SIZE)

            // Initialize default heat maps.
            DFLT_HEAT_MAPS foreach ((t) => {
                setPropertyUnsafe(t._1 + ".blue", t._2.blue)
                setPropertyUnsafe(t._1 + ".green", t._2.green)
                setPropertyUnsafe(t._1 + ".yellow", t._2.yellow)
                setPropertyUnsafe(t._1 + ".red", t._2.red)
            })
        }
    }

    /**
     * Resets storage.
     */
    def reset() {
        // Overwrites the listed keys with their defaults and then stores once. Listeners are not
        // told, so open views keep their current values until they read again.
        initDefaults()
        store()
    }
}
