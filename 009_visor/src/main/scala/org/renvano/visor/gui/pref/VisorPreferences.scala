/*
 * Holds the Visor GUI's saved settings as flat string keys, with typed getters and setters built
 * on the prefs store, setProperty, setPropertyUnsafe and store() that this object inherits from
 * VisorPersistent. It also supplies the defaults and the MIN_/MAX_ bounds. Values that span one
 * key go through setProperty. Values that span several keys (frame size, log font, heat maps) are
 * written with setPropertyUnsafe inside one prefs synchronized block, followed by a single store()
 * call. Getters fall back to the DFLT_ constants when a key is absent. Heat map changes are also
 * pushed to callbacks registered by key and filtered by preference name.
 */
package org.renvano.visor.gui.pref

import org.renvano.grid.util.scala.impl
import java.awt.{Font, Dimension, HeadlessException, Insets}
import javax.swing.JFrame
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.common.VisorHeatMap

/**
 * Contains Visor GUI preferences and routines to load and save them.
 */
object VisorPreferences extends VisorPersistent {
    /** Frame insets. */
    private final val FRAME_INSETS =
        // Insets are measured once, when the object is first initialized, from a throwaway frame.
        // They feed MIN_HEIGHT, so the minimum height covers the window borders on top of the 780
        // content height.
        try {
            val f = new JFrame

            // pack() makes the frame displayable, which lets getInsets report the platform's real
            // border sizes instead of zeros.
            f.pack()

            val res = f.getInsets

            // The frame is disposed right after measuring to release its native window resources;
            // it is never shown.
            f.dispose()

            res
        }
        catch {
            // With no display, constructing a JFrame throws HeadlessException and zero insets are
            // used, so MIN_HEIGHT becomes exactly 780.
            case ignore: HeadlessException => new Insets(0, 0, 0, 0)
        }

    /** Registered preference change listeners. */
    @volatile private[this] var listeners = Map.empty[AnyRef, (Set[String], String => Unit)]

    /** Listeners sync. */
    private val listenersLock = new Object()

    /**
     * Add new listener with given key to react on preferences change.
     *
     * @param key Key to store listener.
     * @param events Preferences names to react on.
     * @param f Callback to call on preferences change.
     */
    def register(key: AnyRef, events: Set[String], f: (String) => Unit) {
        // The assertions reject a null key, event set or callback; when assertions are disabled,
        // nothing here checks these arguments.
        assert(key != null)
        assert(events != null)
        assert(f != null)

        listenersLock.synchronized {
            // A second register call with a key that is already present is ignored, so the first
            // callback and event set stay in force until unregister removes that key.
            if (!listeners.contains(key))
                // The immutable map is replaced rather than changed in place, and the field is
                // volatile so other threads see the new map. Writers still serialize on
                // listenersLock so that two concurrent adds cannot lose one another.
                listeners += key -> (events, f)
        }
    }

    /**
     * Remove listener with given key.
     *
     * @param key Key to lookup listener.
     */
    def unregister(key: AnyRef) {
        assert(key != null)

        listenersLock.synchronized {
            // Removing a key that was never registered leaves the map unchanged.
            listeners -= key
        }
    }

    /**
     * Notify all listeners.
     *
     * @param pref Name of change preference.
     */
    private[this] def notifyListeners(pref: String) {
        assert(pref != null)

        listenersLock.synchronized {
            // Only listeners whose event set contains pref are called. For example, a listener
            // registered with Set(CPU_LOAD_RENDERER_PROP) runs after
            // setHeatMap(CPU_LOAD_RENDERER_PROP, ...) but not after a change to
            // GC_LOAD_RENDERER_PROP.
            for ((_, (events, f)) <- listeners if events.contains(pref))
                // Callbacks run on the caller's thread while listenersLock is held, so a register
                // or unregister call from another thread waits until every callback has returned.
                f(pref)
        }
    }

    /** Minimal frame width. */
    private final val MIN_WIDTH = 1264 + 31

    /** Minimal frame height. */
    private final val MIN_HEIGHT = 780 + FRAME_INSETS.top + FRAME_INSETS.bottom

    /** Initial size of Visor frame. */
    final val DEFAULT_MIN_SIZE = new Dimension(MIN_WIDTH, MIN_HEIGHT)

    /** UNIX 'xterm' terminal name. */
    final val UNIX_XTERM_LOG_VIEWER = "xterm"

    /** GNOME terminal name. */
    final val UNIX_GNOME_LOG_VIEWER = "gnome-terminal"

    /** KDE terminal name. */
    final val UNIX_KDE_LOG_VIEWER = "konsole"

    /** Default refresh frequency in milliseconds .*/
    final val DFLT_REFRESH_FREQ = 3000L

    /** Default events throttling counter. */
    final val DFLT_EVENTS_THROTTLE = 60000L

    /** Minimum log lines count in logs buffer. **/
    final val MIN_LOG_BUFFER = 500

    /** Default log lines count in logs buffer. **/
    final val DFLT_LOG_BUFFER = 4000

    /** Maximum log lines count in logs buffer. **/
    final val MAX_LOG_BUFFER = 5000

    /** Minimum network log buffer. **/
    final val MIN_LOG_NETWORK_BUFFER = 64

    /** Default network log buffer. **/
    final val DFLT_LOG_NETWORK_BUFFER = 320

    /** Maximum network log buffer. **/
    final val MAX_LOG_NETWORK_BUFFER = 640

    /** Minimum file manager read block size. **/
    final val MIN_FILE_MANAGER_BUFFER = 64

    /** Default file manager read block size. **/
    final val DFLT_FILE_MANAGER_BUFFER = 256

    /** Maximum file manager read block size. **/
    final val MAX_FILE_MANAGER_BUFFER = 4096

    /** Minimum file manager path history size. **/
    final val MIN_FILE_MANAGER_PATH_HISTORY_SIZE = 0

    /** Default file manager path history size. **/
    final val DFLT_FILE_MANAGER_PATH_HISTORY_SIZE = 15

    /** Maximum file manager path history size. **/
    final val MAX_FILE_MANAGER_PATH_HISTORY_SIZE = 100

    /** Default search as regexp flag. **/
    final val DFLT_REGEXP = false

    /** Default auto connect state. */
    final val DFLT_AUTO_CONNECT = true

    /** Default use config next time for auto connect state. */
    final val DFLT_USE_CONFIG_NEXT_TIME = true

    /** Default font for log tab. */
    final val DFLT_LOG_FONT = VisorTheme.MONO_SPACED_FONT

    /** Default cache size sampling. **/
    final val DFLT_CACHE_SIZE_SAMPLING = 10

    /** Default cache size sampling disabled value. **/
    final val DFLT_CACHE_SIZE_SAMPLING_DISABLED = false

    /** Default host for HDFS connection. */
    final val DFLT_HDFS_HOST = "localhost"

    /** Default directory for HDFS connection. */
    final val DFLT_HDFS_DIR = "/"

    /** Default port for HDFS connection. */
    final val DFLT_HDFS_PORT = 9000

    /** CPU load heat map renderer preference. */
    final val CPU_LOAD_RENDERER_PROP = "renderers.cpu.load"

    /** GC pause renderer preference. */
    final val GC_LOAD_RENDERER_PROP = "renderers.gc.load"

    /** Free heap renderer preference. */
    final val FREE_HEAP_RENDERER_PROP = "renderers.free.heap"

    /** GGFS free space renderer preference. */
    final val GGFS_FREE_SPACE_RENDERER_PROP = "renderers.ggfs.free"

    /** Cache hits renderer preference. */
    final val CACHE_HITS_RENDERER_PROP = "renderers.cache.hits"

    /** Cache reads renderer preference. */
    final val CACHE_READS_RENDERER_PROP = "renderers.cache.reads"

    /** Cache commits renderer preference. */
    final val CACHE_COMMITS_RENDERER_PROP = "renderers.cache.commits"

    /** Cache size deviation renderer preference. */
    final val CACHE_DEVIATION_PARTS_PROP = "renderers.cache.deviation.parts"

    /** Cache keys counts deviation renderer preference. */
    final val CACHE_DEVIATION_KEYS_PROP = "renderers.cache.deviation.keys"

    /** Default heat maps. */
    final val DFLT_HEAT_MAPS = Map(
        CPU_LOAD_RENDERER_PROP -> new VisorHeatMap(0, 50, 90, 95),
        GC_LOAD_RENDERER_PROP -> new VisorHeatMap(0, 50, 90, 95),
        FREE_HEAP_RENDERER_PROP -> new VisorHeatMap(90, 70, 30, 0),
        GGFS_FREE_SPACE_RENDERER_PROP -> new VisorHeatMap(90, 10, 5, 0),
        CACHE_HITS_RENDERER_PROP -> new VisorHeatMap(-1, 60, 40, 0),
        CACHE_READS_RENDERER_PROP -> new VisorHeatMap(-1, 60, 40, 0),
        CACHE_COMMITS_RENDERER_PROP -> new VisorHeatMap(-1, 95, 90, 0),
        CACHE_DEVIATION_PARTS_PROP -> new VisorHeatMap(0, 2, 5, 10),
        CACHE_DEVIATION_KEYS_PROP -> new VisorHeatMap(0, 2, 5, 10)
    )

    // Keys for properties files.
    private final val CONNECT_PATH_PROP = "connect.path"
    /**
     * These strings are the keys the values are saved under; getters look values up by these exact
     * strings, so renaming one leaves values saved under the old name unread.
     */
    private final val AUTO_CONNECT_PROP = "connect.auto"
    private final val USE_CONFIG_FOR_AUTO_CONNECT = "connect.auto.checkbox"
    private final val MAIN_FRAME_WIDTH_PROP = "main.frame.width"
    private final val MAIN_FRAME_HEIGHT_PROP = "main.frame.height"
    private final val UNIX_TERMINAL_NAME_PROP = "unix.terminal.name"
    private final val REFRESH_FREQ_PROP = "cindy.refreshFreq"
    private final val EVENTS_THROTTLE_PROP = "cindy.eventsThrottle"
    private final val LOG_BUFFER_PROP = "logTab.buffer"
    private final val LOG_NETWORK_BUFFER_PROP = "logTab.networkBuffer"
    private final val LOG_FONT_PROP = "logTab.font"
    private final val FILE_MANAGER_BUFFER_PROP = "filemanager.buffer"
    private final val FILE_SEARCH_REGEXP = "filemanager.search.regexp"
    private final val FILE_SEARCH_HIDDEN = "filemanager.search.includeHidden"
    private final val FILE_SEARCH_DIRS = "filemanager.search.includeDirectories"
    private final val FILE_MANAGER_PATH_HISTORY_SIZE = "filemanager.path.history.size"
    private final val CACHE_SIZE_SAMPLING_PROP = "cindy.cacheSizeSampling"
    private final val CACHE_SIZE_SAMPLING_DISABLED_PROP = "cindy.cacheSizeSamplingDisabled"
    /**
     * This key is public, and no accessor in this object reads or writes it.
     */
    final val TELEMETRY_ENABLED_PROP = "telemetry.enabled"
    private final val TELEMETRY_TRIGGER = "telemetry.trigger."
    /**
     * The trigger keys are format templates with one %s slot.
     * TELEMETRY_TRIGGER_ACTIVE_PROP.format("x") yields "telemetry.trigger.x.active", and the group
     * variant yields "telemetry.trigger.group.x.grace".
     */
    final val TELEMETRY_TRIGGER_ACTIVE_PROP = TELEMETRY_TRIGGER + "%s.active"
    final val TELEMETRY_TRIGGER_VALUE_PROP = TELEMETRY_TRIGGER + "%s.value"
    final val TELEMETRY_TRIGGER_GRACE_PROP = TELEMETRY_TRIGGER + "%s.grace"
    final val TELEMETRY_TRIGGER_GROUP_GRACE_PROP = TELEMETRY_TRIGGER + "group.%s.grace"


    private final val HDFS_CONNECT_DLG_LAST = "hdfs.dlg.last"
    /**
     * Each last-used HDFS dialog key extends the shared prefix, for example "hdfs.dlg.last.host".
     * The DFLT_HDFS_ constants above are not written by initDefaults.
     */
    final val HDFS_CONNECT_DLG_LAST_HOST = HDFS_CONNECT_DLG_LAST + ".host"
    final val HDFS_CONNECT_DLG_LAST_USER = HDFS_CONNECT_DLG_LAST + ".user"
    final val HDFS_CONNECT_DLG_LAST_DIR  = HDFS_CONNECT_DLG_LAST + ".dir"
    final val HDFS_CONNECT_DLG_LAST_PORT = HDFS_CONNECT_DLG_LAST + ".port"

    /**
     * Name handed to VisorPersistent as the preferences file name.
     */
    @impl def filename = ".visor"

    /**
     * Sets initial default values.
     */
    @impl def initDefaults() {
        // All defaults are written as one batch under the prefs lock. No store() happens here;
        // reset() calls store() afterwards.
        prefs synchronized {
            setPropertyUnsafe(AUTO_CONNECT_PROP, DFLT_AUTO_CONNECT)
            // The saved frame size starts at the minimum size: 1295 wide, and 780 plus the top and
            // bottom insets high.
            setPropertyUnsafe(MAIN_FRAME_WIDTH_PROP, MIN_WIDTH)
            setPropertyUnsafe(MAIN_FRAME_HEIGHT_PROP, MIN_HEIGHT)
            setPropertyUnsafe(UNIX_TERMINAL_NAME_PROP, UNIX_XTERM_LOG_VIEWER)
            setPropertyUnsafe(REFRESH_FREQ_PROP, DFLT_REFRESH_FREQ)
            setPropertyUnsafe(EVENTS_THROTTLE_PROP, DFLT_EVENTS_THROTTLE)
            setPropertyUnsafe(LOG_BUFFER_PROP, DFLT_LOG_BUFFER)
            setPropertyUnsafe(LOG_NETWORK_BUFFER_PROP, DFLT_LOG_NETWORK_BUFFER)
            // A font is saved as three keys, name, style and size, under the "logTab.font" prefix;
            // getLogFont rebuilds it from the same three keys.
            setPropertyUnsafe(LOG_FONT_PROP + ".name", DFLT_LOG_FONT.getName)
            setPropertyUnsafe(LOG_FONT_PROP + ".style", DFLT_LOG_FONT.getStyle)
            setPropertyUnsafe(LOG_FONT_PROP + ".size", DFLT_LOG_FONT.getSize)
            setPropertyUnsafe(CACHE_SIZE_SAMPLING_PROP, DFLT_CACHE_SIZE_SAMPLING)
            setPropertyUnsafe(CACHE_SIZE_SAMPLING_DISABLED_PROP, DFLT_CACHE_SIZE_SAMPLING_DISABLED)
            setPropertyUnsafe(FILE_MANAGER_PATH_HISTORY_SIZE, DFLT_FILE_MANAGER_PATH_HISTORY_SIZE)

            // Each default heat map expands into four int keys. CPU_LOAD_RENDERER_PROP with
            // VisorHeatMap(0, 50, 90, 95) becomes renderers.cpu.load.blue=0, .green=50, .yellow=90
            // and .red=95.
            DFLT_HEAT_MAPS foreach(p => {
                setPropertyUnsafe(p._1 + ".blue", p._2.blue)
                setPropertyUnsafe(p._1 + ".green", p._2.green)
                setPropertyUnsafe(p._1 + ".yellow", p._2.yellow)
                setPropertyUnsafe(p._1 + ".red", p._2.red)
            })
        }
    }

    /**
     * Preferences: Visor main frame size.
     */
    def setMainFrameSize(dim: Dimension) {
        // Width and height are written together under the prefs lock. Because getMainFrameSize
        // takes the same lock, it never sees one new and one old dimension.
        prefs synchronized {
            setPropertyUnsafe(MAIN_FRAME_WIDTH_PROP, dim.width)
            setPropertyUnsafe(MAIN_FRAME_HEIGHT_PROP, dim.height)
        }

        // store() runs once for both values, after the lock is released.
        store()
    }

    def getMainFrameSize: Dimension = {
        prefs synchronized {
            // Both keys must be present. If either is missing, the shared DEFAULT_MIN_SIZE object
            // itself is returned, not a new Dimension.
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
     * Preferences: last connect path.
     *
     * @param path Path to save to settings.
     */
    def setConnectPath(path: String) {
        // Single-key setters call setProperty, and unlike the compound setters they make no
        // explicit store() call here.
        setProperty(CONNECT_PATH_PROP, path)
    }

    /**
     * Preferences: last connect path.
     */
    def getConnectPath: String = {
        // No fallback is passed, so an absent key is handled by getStringProperty alone;
        // initDefaults never writes the connect path.
        getStringProperty(CONNECT_PATH_PROP)
    }

    def setRefreshFreq(freq: Long) {
        setProperty(REFRESH_FREQ_PROP, freq)
    }

    def getRefreshFreq: Long = {
        // Falls back to 3000 ms when the key is absent.
        getLongProperty(REFRESH_FREQ_PROP, DFLT_REFRESH_FREQ)
    }

    def setEventsThrottle(throttle: Long) {
        setProperty(EVENTS_THROTTLE_PROP, throttle)
    }

    def getEventsThrottle: Long = {
        getLongProperty(EVENTS_THROTTLE_PROP, DFLT_EVENTS_THROTTLE)
    }

    def setLogBuffer(sz: Int) {
        // The value is stored as given; MIN_LOG_BUFFER and MAX_LOG_BUFFER (500 to 5000 lines) are
        // not applied by this setter.
        setProperty(LOG_BUFFER_PROP, sz)
    }

    def getLogBuffer: Int = {
        getIntProperty(LOG_BUFFER_PROP, DFLT_LOG_BUFFER)
    }

    def setLogNetworkBuffer(sz: Int) {
        setProperty(LOG_NETWORK_BUFFER_PROP, sz)
    }

    def getLogNetworkBuffer: Int = {
        getIntProperty(LOG_NETWORK_BUFFER_PROP, DFLT_LOG_NETWORK_BUFFER)
    }

    def setFileManagerBuffer(sz: Int) {
        setProperty(FILE_MANAGER_BUFFER_PROP, sz)
    }

    def getFileManagerBuffer: Int = {
        // FILE_MANAGER_BUFFER_PROP is not among the keys initDefaults writes, so until it is set
        // this returns 256.
        getIntProperty(FILE_MANAGER_BUFFER_PROP, DFLT_FILE_MANAGER_BUFFER)
    }

    def getFileManagerPathHistorySize: Int = {
        getIntProperty(FILE_MANAGER_PATH_HISTORY_SIZE, DFLT_FILE_MANAGER_PATH_HISTORY_SIZE)
    }

    def setFileManagerPathHistorySize(sz: Int) {
        setProperty(FILE_MANAGER_PATH_HISTORY_SIZE, sz)
    }

    def setFileSearchRegexp(regexp: Boolean) {
        setProperty(FILE_SEARCH_REGEXP, regexp)
    }

    def getFileSearchRegexp: Boolean = {
        getBoolProperty(FILE_SEARCH_REGEXP, DFLT_REGEXP)
    }

    def setFileSearchHidden(hidden: Boolean) {
        setProperty(FILE_SEARCH_HIDDEN, hidden)
    }

    def getFileSearchHidden: Boolean = {
        // Both this flag and the directory search flag default to false, through DFLT_REGEXP, when
        // their key is absent.
        getBoolProperty(FILE_SEARCH_HIDDEN, DFLT_REGEXP)
    }

    def setFileSearchDirs(hidden: Boolean) {
        setProperty(FILE_SEARCH_DIRS, hidden)
    }

    def getFileSearchDirs: Boolean = {
        getBoolProperty(FILE_SEARCH_DIRS, DFLT_REGEXP)
    }

    def setCacheSizeSampling(s: Int) {
        setProperty(CACHE_SIZE_SAMPLING_PROP, s)
    }

    def getCacheSizeSampling: Int = {
        getIntProperty(CACHE_SIZE_SAMPLING_PROP, DFLT_CACHE_SIZE_SAMPLING)
    }

    def setCacheSizeSamplingDisabled(disabled: Boolean) {
        setProperty(CACHE_SIZE_SAMPLING_DISABLED_PROP, disabled)
    }

    def isCacheSizeSamplingDisabled: Boolean = {
        getBoolProperty(CACHE_SIZE_SAMPLING_DISABLED_PROP, DFLT_CACHE_SIZE_SAMPLING_DISABLED)
    }

    def setLogFont(font: Font) {
        prefs synchronized {
            // The three font parts are written as one batch under the lock, then saved with one
            // store().
            setPropertyUnsafe(LOG_FONT_PROP + ".name", font.getName)
            setPropertyUnsafe(LOG_FONT_PROP + ".style", font.getStyle)
            setPropertyUnsafe(LOG_FONT_PROP + ".size", font.getSize)
        }

        store()
    }

    def getLogFont: Font = {
        // No fallbacks are passed, so the result rests on the three keys written by initDefaults
        // or setLogFont.
        new Font(
            getStringProperty(LOG_FONT_PROP + ".name"),
            getIntProperty(LOG_FONT_PROP + ".style"),
            getIntProperty(LOG_FONT_PROP + ".size"))
    }

    /**
     * Preferences: Auto connect.
     */
    def setAutoConnect(f: Boolean) {
        setProperty(AUTO_CONNECT_PROP, f)
    }

    def isAutoConnect: Boolean = {
        // Defaults to true when the key is absent, which matches the value initDefaults writes.
        getBoolProperty(AUTO_CONNECT_PROP, DFLT_AUTO_CONNECT)
    }

    def setUseConfigNextTime(f: Boolean) {
        setProperty(USE_CONFIG_FOR_AUTO_CONNECT, f)
    }

    def isUseConfigNextTime: Boolean = {
        getBoolProperty(USE_CONFIG_FOR_AUTO_CONNECT, DFLT_USE_CONFIG_NEXT_TIME)
    }

    /**
     * Preferences: Heat maps.
     */
    def setHeatMap(name: String, value: VisorHeatMap) {
        prefs synchronized {
            setPropertyUnsafe(name + ".blue", value.blue)
            setPropertyUnsafe(name + ".green", value.green)
            setPropertyUnsafe(name + ".yellow", value.yellow)
            setPropertyUnsafe(name + ".red", value.red)
        }

        store()

        // Listeners are notified after store(), so a callback that calls getHeatMap(name) sees the
        // new four values.
        notifyListeners(name)
    }

    def getHeatMap(name: String): VisorHeatMap = {
        prefs synchronized {
            // hasCompoundProperty checks all four suffixed keys; if any one is missing, the
            // default map for name is used instead of a partial mix.
            if (hasCompoundProperty(name, "blue", "green", "yellow", "red"))
                new VisorHeatMap(
                    getIntProperty(name + ".blue"),
                    getIntProperty(name + ".green"),
                    getIntProperty(name + ".yellow"),
                    getIntProperty(name + ".red")
                )
            else
                // DFLT_HEAT_MAPS is a plain Scala Map, so a name outside its nine renderer keys
                // throws NoSuchElementException.
                DFLT_HEAT_MAPS(name)
        }
    }

    /**
     * Preferences: Unix terminal name to open log files with.
     */
    def setUnixTerminalName(name: String) {
        // Only xterm, gnome-terminal and konsole are accepted. Any other string, null included,
        // throws before anything is written.
        if (name != UNIX_XTERM_LOG_VIEWER &&
            name != UNIX_GNOME_LOG_VIEWER &&
            name != UNIX_KDE_LOG_VIEWER)
            throw new IllegalArgumentException("Invalid Unix terminal name: " + name)

        setProperty(UNIX_TERMINAL_NAME_PROP, name)
    }

    def getUnixTerminalName: String = {
        // initDefaults sets this key to xterm.
        getStringProperty(UNIX_TERMINAL_NAME_PROP)
    }

    /**
     * Reset preferences.
     */
    def reset() {
        // initDefaults overwrites only the keys it lists and removes none, so values it does not
        // cover, such as the connect path or the file search flags, keep their current setting.
        initDefaults()

        // Saves the restored defaults in one store() after the whole batch is written.
        store()
    }
}
