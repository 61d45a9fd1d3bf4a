/*
 * Keeps the Visor GUI's user history and last-used settings in the inherited prefs store, under
 * the file name `.visorUserHistory`. This covers start-nodes dialog fields, SQL viewer queries and
 * tabs, remote log names, folders and search strings, file search and file manager paths, and the
 * last opened tabs. A single value lives under a plain key, and a history list lives under indexed
 * keys such as `remoteLog.folder.0`, `.1` and so on. Readers scan those keys from 0 up to the
 * first missing index, so every writer must keep the indices contiguous. Multi-key reads and
 * writes lock on prefs, and the list writers call store() after rewriting.
 */
package org.renvano.visor.gui.pref

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.log.VisorLogger

import scala.collection.mutable.ListBuffer

/**
 * ==Overview==
 * Contains GUI clients user history.
 */
object VisorUserHistory extends VisorPersistent {
    /** Default number of nodes to start. */
    final val START_NODES_DFLT_NODES_COUNT = 1

    /** Default number of maximum connections at a time. */
    final val START_NODES_DFLT_MAX_CONNECTIONS = 5

    /** Default timeout for connections. */
    final val START_NODES_DFLT_TIMEOUT = 2

    /** Default SSH port number. */
    final val START_NODES_DFLT_PORT = 22

    /** Default user name. */
    final val START_NODES_DFLT_USER_NAME = System.getProperty("user.name")

    /** Whether or not nodes to stopped before start. */
    final val START_NODES_DFLT_RESTART = false

    /** Maximum number of elements in SQL viewer history. */
    final val SQL_VIEWER_HISTORY_LIMIT = 100

    /** SQL query tab name prefix. */
    final val SQL_VIEWER_TAB_NAME_PREFIX = "Query: "

    /** Maximum number of elements in remote log folder history. */
    final val REMOTE_LOG_PATHS_HISTORY_LIMIT = 20

    /** Maximum number of elements in logs search history. */
    final val REMOTE_LOG_SEARCH_HISTORY_LIMIT = 20

    /** Number of elements in logs search results history. */
    final val REMOTE_LOG_SEARCH_RESULTS_LIMIT = 100

    /** Maximum number of elements in file search's folder history. */
    final val FILE_SEARCH_FOLDER_HISTORY_LIMIT = 20

    /** Maximum number of elements in file search's pattern history. */
    final val FILE_SEARCH_PATTERN_HISTORY_LIMIT = 20

    /** File name with path to `start nodes` specification. */
    private final val START_NODES_SPEC_PATH_PROP = "startNodes.spec"

    /** File name with path to node configuration. */
    private final val START_NODES_CFG_PATH_PROP = "startNodes.cfg"

    /** File name with path to private key file. */
    private final val START_NODES_PRIVATE_KEY_PATH_PROP = "startNodes.keyFile"

    /** User name to user for start node. */
    private final val START_NODES_UNAME_PROP = "startNodes.uname"

    /** Host name to run node on. */
    private final val START_NODES_HOST_PROP = "startNodes.host"

    /** File name with path to start script. */
    private final val START_NODES_SCRIPT_PATH_PROP = "startNodes.script"

    /** File name with path to RenvaNo installation home. */
    private final val START_NODES_HOME_PATH_PROP = "startNodes.ggHome"

    /** Number of nodes to start on remote host. */
    private final val START_NODES_NODES_CNT_PROP = "startNodes.nodes"

    /** Number of nodes to start on local host. */
    private final val START_NODES_LOCAL_NODES_CNT_PROP = "startNodes.localNodes"

    /** Maximum number of simultaneous connections to one host. */
    private final val START_NODES_MAX_CONN_PROP = "startNodes.maxConn"

    /** Timeout to establish connection to host. */
    private final val START_NODES_CONN_TIMEOUT_PROP = "startNodes.connTimeout"

    /** SSH port number. */
    private final val START_NODES_PORT_PROP = "startNodes.port"

    /** Whether or not stop nodes before start. */
    private final val START_NODES_RESTART_PROP = "startNodes.restart"

    /** Prefix for SQL queries history. */
    private final val SQL_VIEWER_QRYS_PROP = "sql.viewer.queries"

    /** Prefix for SQL tab names. */
    private final val SQL_VIEWER_TAB_NAME_PROP = "sql.viewer.tabName"

    /** Prefix for SQL tab queries. */
    private final val SQL_VIEWER_TAB_QRY_PROP = "sql.viewer.tabQuery"

    /** Whether or not to show 'Replicated Mode Reminder' message. */
    private final val SQL_VIEWER_REPLICATED_MODE_REMINDER_PROP = "sql.viewer.replicatedModeReminder"

    /** Remote log information. */
    private final val REMOTE_LOG_FOLDER_PROP = "remoteLog.folder"

    /** Remote log file name. */
    private final val REMOTE_LOG_FILENAME_PROP = "remoteLog.filename"

    /** Remote log search string. */
    private final val REMOTE_LOG_SEARCH_PROP = "remoteLog.search"

    /** File search information. */
    private final val FILE_SEARCH_PTRN_PROP = "filemanager.search"

    /** File search folder information. */
    private final val FILE_SEARCH_FOLDER_PROP = "filemanager.search.folder"

    /** File manager's path history. */
    private final val FILE_MANAGER_PATH = "filemanager.path"

    /** Tabs opened last time. */
    private final val LAST_OPENED_TABS = "visor.last.openedTabs"

    /**
     * @return Name of the history file.
     */
    @impl def filename = ".visorUserHistory"

    /**
     * Initialize default prefs.
     */
    @impl def initDefaults() {
        // Seeds first-run values under the prefs lock. Besides the plain keys, it writes indices
        // .0 and .1 of the remote log name history and index .0 of the folder history. This makes
        // the lists returned by getRemoteLogNames and getRemoteLogFolders non-empty from the
        // start, with the current folder equal to its only history entry.
        prefs synchronized {
            prefs.setProperty(START_NODES_UNAME_PROP, START_NODES_DFLT_USER_NAME)
            prefs.setProperty(START_NODES_NODES_CNT_PROP, START_NODES_DFLT_NODES_COUNT.toString)
            prefs.setProperty(START_NODES_LOCAL_NODES_CNT_PROP, START_NODES_DFLT_NODES_COUNT.toString)
            prefs.setProperty(START_NODES_MAX_CONN_PROP, START_NODES_DFLT_MAX_CONNECTIONS.toString)
            prefs.setProperty(START_NODES_CONN_TIMEOUT_PROP, START_NODES_DFLT_TIMEOUT.toString)
            prefs.setProperty(START_NODES_PORT_PROP, START_NODES_DFLT_PORT.toString)
            prefs.setProperty(START_NODES_RESTART_PROP, START_NODES_DFLT_RESTART.toString)
            prefs.setProperty(REMOTE_LOG_FOLDER_PROP, "work/log")
            prefs.setProperty(SQL_VIEWER_REPLICATED_MODE_REMINDER_PROP, "true")
            // Log names are encoded as `<flag>;<name>`, where the flag before the first semicolon
            // says whether the name is a regular expression. getRemoteLogName and
            // getRemoteLogNames split on that first semicolon.
            prefs.setProperty(REMOTE_LOG_FILENAME_PROP, "true;gridgain-@nid8.log\\.?\\d*")
            prefs.setProperty(REMOTE_LOG_FILENAME_PROP + ".0", "true;gridgain-@nid8.log\\.?\\d*")
            // A plain, non-regex entry, so the seeded history starts with one entry of each kind.
            prefs.setProperty(REMOTE_LOG_FILENAME_PROP + ".1", "false;renvano.log")
            prefs.setProperty(REMOTE_LOG_FOLDER_PROP + ".0", "work/log")
        }
    }

    /**
     * @return Path to nodes specification.
     */
    def getStartNodesSpecPath = getStringProperty(START_NODES_SPEC_PATH_PROP)

    /**
     * @return Path to node configuration.
     */
    def getStartNodesConfigPath = getStringProperty(START_NODES_CFG_PATH_PROP)

    /**
     * @return Path to start script.
     */
    def getStartNodesScriptPath = getStringProperty(START_NODES_SCRIPT_PATH_PROP)

    /**
     * @return Path to RenvaNo installation home.
     */
    def getStartNodesHomePath = getStringProperty(START_NODES_HOME_PATH_PROP)

    /**
     * @return Path to private key file.
     */
    def getStartNodesPrivateKeyPath = getStringProperty(START_NODES_PRIVATE_KEY_PATH_PROP)

    /**
     * @return Start nodes user name.
     */
    def getStartNodesUserName = getStringProperty(START_NODES_UNAME_PROP)

    /**
     * @return Start nodes host name.
     */
    def getStartNodesHostName = getStringProperty(START_NODES_HOST_PROP)

    /**
     * @return Start nodes nodes count.
     */
    def getStartNodesNodesCount = getIntProperty(START_NODES_NODES_CNT_PROP)

    /**
     * @return Start nodes local nodes count.
     */
    def getStartNodesLocalNodesCount = getIntProperty(START_NODES_LOCAL_NODES_CNT_PROP)

    /**
     * @return Start nodes max connections count.
     */
    def getStartNodesMaxConnections = getIntProperty(START_NODES_MAX_CONN_PROP)

    /**
     * @return Start nodes connection timeout.
     */
    def getStartNodesConnectionTimeout = getIntProperty(START_NODES_CONN_TIMEOUT_PROP)

    /**
     * @return Start nodes SSH port.
     */
    def getStartNodesPort = getIntProperty(START_NODES_PORT_PROP)

    /**
     * @return Start nodes restart node flag.
     */
    def getStartNodesRestart = getBoolProperty(START_NODES_RESTART_PROP)

    /**
     * @param path Path to specification.
     */
    def setStartNodesSpecPath(path: String) {
        // Start-nodes fields are stored under plain keys only, so each setter call replaces the
        // previous value and no history list is kept for them.
        setProperty(START_NODES_SPEC_PATH_PROP, path)
    }

    /**
     * @param path Path to configuration.
     */
    def setStartNodesConfigPath(path: String) {
        setProperty(START_NODES_CFG_PATH_PROP, path)
    }

    /**
     * @param path Path to start script.
     */
    def setStartNodesScriptPath(path: String) {
        setProperty(START_NODES_SCRIPT_PATH_PROP, path)
    }

    /**
     * @param path Path to RenvaNo installation home.
     */
    def setStartNodesHomePath(path: String) {
        setProperty(START_NODES_HOME_PATH_PROP, path)
    }

    /**
     * @param path Path to private key file.
     */
    def setStartNodesPrivateKeyPath(path: String) {
        setProperty(START_NODES_PRIVATE_KEY_PATH_PROP, path)
    }

    /**
     * @param name Start nodes user name.
     */
    def setStartNodesUserName(name: String) {
        setProperty(START_NODES_UNAME_PROP, name)
    }

    /**
     * @param name Start nodes host name.
     */
    def setStartNodesHostName(name: String) {
        setProperty(START_NODES_HOST_PROP, name)
    }

    /**
     * @param cnt Start nodes count.
     */
    def setStartNodesNodesCount(cnt: Int) {
        // Uses the Int overload of the inherited setProperty; the matching getter reads the value
        // back through getIntProperty.
        setProperty(START_NODES_NODES_CNT_PROP, cnt)
    }

    /**
     * @param cnt Start local nodes count.
     */
    def setStartNodesLocalNodesCount(cnt: Int) {
        setProperty(START_NODES_LOCAL_NODES_CNT_PROP, cnt)
    }

    /**
     * @param cnt Maximum connections count.
     */
    def setStartNodesMaxConnections(cnt: Int) {
        setProperty(START_NODES_MAX_CONN_PROP, cnt)
    }

    /**
     * @param t Connection timeout.
     */
    def setStartNodesConnectionTimeout(t: Int) {
        setProperty(START_NODES_CONN_TIMEOUT_PROP, t)
    }

    /**
     * @param p SSH port number.
     */
    def setStartNodesPort(p: Int) {
        setProperty(START_NODES_PORT_PROP, p)
    }

    /**
     * @param f Start nodes restart node flag.
     */
    def setStartNodesRestart(f: Boolean) {
        setProperty(START_NODES_RESTART_PROP, f)
    }

    /**
     * @param qrys Last `SQL_VIEWER_HISTORY_LIMIT` queries.
     */
    def setSqlViewerQueries(qrys: Seq[(Long, String, String)]) {
        // Callers must trim the sequence to at most SQL_VIEWER_HISTORY_LIMIT entries before
        // calling, because indices are written one per entry starting at 0.
        assert(qrys.size <= SQL_VIEWER_HISTORY_LIMIT)

        prefs synchronized {
            var cnt = 0

            qrys.foreach(v => {
                // Each entry is encoded as `<timestamp>,<name>_$<query>`, so (5, "Q", "select *")
                // becomes `5,Q_$select *`. getSqlViewerQueries parses exactly this format, so the
                // two must change together.
                prefs.put(SQL_VIEWER_QRYS_PROP + "." + cnt, v._1 + "," + v._2 + "_$" + v._3)

                cnt += 1
            })

            // Removes every index from the first unused one up to the limit inclusive, so a
            // shorter list leaves no stale tail for the reader to pick up. For example, replacing
            // 5 queries with 3 removes `.3` through `.100`.
            for (i <- cnt to SQL_VIEWER_HISTORY_LIMIT)
                prefs.remove(SQL_VIEWER_QRYS_PROP + "." + i)
        }

        // Persists once, after all indexed keys have been rewritten.
        store()
    }

    /**
     * @return SQL viewer queries history as a tuple where first value is timestamp, second - name and
     *         last one is query itself.
     */
    def getSqlViewerQueries: Seq[(Long, String, String)] = {
        prefs synchronized {
            val buf = ListBuffer.empty[(Long, String, String)]

            var cnt = 0

            try {
                var v = prefs.getProperty(SQL_VIEWER_QRYS_PROP + "." + cnt)

                // Reads indices from 0 until the first missing key, so a gap in the indices ends
                // the list.
                while (v != null) {
                    // Parses using the first comma and the first `_$` after it. For `5,Q_$select
                    // *`, i = 1 and i2 = 3, which gives timestamp 5, name Q and query `select *`.
                    // The query may itself contain commas or `_$`, but the name ends at its first
                    // `_$`.
                    val i = v.indexOf(',')
                    val i2 = v.indexOf("_$", i)

                    buf += ((v.substring(0, i).toLong, v.substring(i + 1, i2), v.substring(i2 + 2)))

                    cnt += 1

                    v = prefs.getProperty(SQL_VIEWER_QRYS_PROP + "." + cnt)
                }
            }
            catch {
                // A malformed entry throws from substring or toLong, for example one with no
                // comma, no `_$` or a non-numeric timestamp. The error is logged, and the entries
                // parsed before it are still returned.
                case e: Throwable => VisorLogger.omg("Visor failed to get Sql Viewer queries.", e)
            }

            buf.toSeq
        }
    }

    /**
     * @param f Whether or not to show 'Replicated Mode Reminder' message.
     */
    def setSqlViewerReplicatedModeReminder(f: Boolean) {
        setProperty(SQL_VIEWER_REPLICATED_MODE_REMINDER_PROP, f.toString)
    }

    /**
     * @return Whether or not to show 'Replicated Mode Reminder' message.
     */
    def getSqlViewerReplicatedModeReminder: Boolean = {
        // Starts as true because initDefaults seeds the key with "true".
        getBoolProperty(SQL_VIEWER_REPLICATED_MODE_REMINDER_PROP)
    }

    /**
     * @param tabs Tab names.
     */
    def setSqlViewerQueryTabs(tabs: Seq[(String, String)]) {
        // Names and queries are written as pairs of keys that share an index, so tab n is rebuilt
        // from `tabName.n` and `tabQuery.n`.
        prefs synchronized {
            var cnt = 0

            tabs.foreach(t => {
                prefs.put(SQL_VIEWER_TAB_NAME_PROP + "." + cnt, t._1)
                prefs.put(SQL_VIEWER_TAB_QRY_PROP + "." + cnt, t._2)

                cnt += 1
            })

            // Removes leftover pairs from a previously longer tab list, scanning name keys until
            // the first missing one. For example, saving 2 tabs over 4 removes the pairs at
            // indices 2 and 3.
            var value = prefs.getProperty(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)

            while (value != null) {
                prefs.remove(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)
                prefs.remove(SQL_VIEWER_TAB_QRY_PROP + "." + cnt)

                cnt += 1

                value = prefs.getProperty(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)
            }
        }

        store()
    }

    /**
     * @return List of tabs where first value is name and second is query.
     */
    def getSqlViewerQueryTabs: Seq[(String, String)] = {
        val buf = ListBuffer.empty[(String, String)]

        prefs synchronized {
            var cnt = 0

            // Stops at the first missing name key. The query key is read without a check, so a
            // missing query comes back as null in the second slot.
            var value = prefs.getProperty(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)

            while (value != null) {
                buf += ((value, prefs.getProperty(SQL_VIEWER_TAB_QRY_PROP + "." + cnt)))

                cnt += 1

                value = prefs.getProperty(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)
            }
        }

        buf.toSeq
    }

    /**
     * @param isRegex `True` if filename is regular expression.
     * @param name Remote log filename.
     */
    def setRemoteLogName(isRegex: Boolean, name: String) {
        // Updates the current name and its history under one lock, so readers never see a
        // half-rewritten list.
        prefs synchronized {
            val value = (if (isRegex) "true;" else "false;") + name

            prefs.put(REMOTE_LOG_FILENAME_PROP, value)

            // Drops any entry with the same name but the opposite regex flag, so that form is not
            // carried into the history list rewritten below.
            val seq = getRemoteLogNames.filter(_ != (!isRegex, name))

            // A name already present with the same flag leaves the indexed history untouched.
            // Otherwise the name is appended as the newest, last entry.
            if (!seq.contains((isRegex, name))) {
                val paths = {
                    // At the limit of 20, the oldest entry at index 0 is dropped, so the list
                    // stays at 20 and every older entry moves down one index.
                    if (seq.size == REMOTE_LOG_PATHS_HISTORY_LIMIT)
                        seq.drop(1) :+ (isRegex, name)
                    else
                        seq :+ (isRegex, name)
                }

                // Rewrites the whole list from index 0, keeping the indices contiguous for
                // getRemoteLogNames.
                var cnt = 0

                paths.foreach(v => {
                    prefs.put(REMOTE_LOG_FILENAME_PROP + "." + cnt, (if (v._1) "true;" else "false;") + v._2)

                    cnt += 1
                })
            }

            // Persist.
            store()
        }
    }

    /**
     * @return Remote log name.
     */
    def getRemoteLogName: (Boolean, String) = {
        val value: String = getStringProperty(REMOTE_LOG_FILENAME_PROP)

        // Splits at the first semicolon, so the name itself may contain semicolons. A value
        // without one gives i = -1, so substring throws and the catch returns (false, "").
        val i = value.indexOf(';')

        try {
            (value.substring(0, i).toBoolean, value.substring(i + 1))
        }
        catch {
            case e: Throwable =>
                VisorLogger.omg("Visor failed to get remote log name.", e)

                (false, "")
        }
    }

    /**
     * @return Remote log names.
     */
    def getRemoteLogNames: Seq[(Boolean, String)] = {
        prefs synchronized {
            val buf = ListBuffer.empty[(Boolean, String)]

            var cnt = 0

            try {
                var v = prefs.getProperty(REMOTE_LOG_FILENAME_PROP + "." + cnt)

                while (v != null) {
                    val i = v.indexOf(';')

                    // toBoolean accepts only true or false, ignoring case. Any other flag, or a
                    // missing semicolon, throws and is logged, and the names read so far are
                    // returned.
                    buf += ((v.substring(0, i).toBoolean, v.substring(i + 1)))

                    cnt += 1

                    v = prefs.getProperty(REMOTE_LOG_FILENAME_PROP + "." + cnt)
                }
            }
            catch {
                case e: Throwable =>
                    VisorLogger.omg("Visor failed to get list of remote log names.", e)
            }

            buf.toSeq
        }
    }

    /**
     * @param folder Remote log folder.
     */
    def setRemoteLogFolder(folder: String) {
        // Sets the current folder and adds it to a history of at most 20 entries through
        // addProperty.
        addProperty(folder, REMOTE_LOG_FOLDER_PROP, REMOTE_LOG_PATHS_HISTORY_LIMIT)
    }

    /**
     * @return Remote log folder.
     */
    def getRemoteLogFolder: String = {
        getStringProperty(REMOTE_LOG_FOLDER_PROP)
    }

    /**
     * @return Remote log folders history.
     */
    def getRemoteLogFolders: Seq[String] = {
        // Returned oldest first and newest last, in the order addProperty wrote the indices.
        getProperties(REMOTE_LOG_FOLDER_PROP)
    }

    /**
     * @param txt Text to search in logs.
     */
    def setLogSearchString(txt: String) {
        // Uses the same scheme as folders: the latest text goes under the plain key, plus a
        // history of up to 20 entries with no duplicates.
        addProperty(txt, REMOTE_LOG_SEARCH_PROP, REMOTE_LOG_SEARCH_HISTORY_LIMIT)
    }

    /**
     * @return Last text to search in logs.
     */
    def getLogSearchString: String = {
        getStringProperty(REMOTE_LOG_SEARCH_PROP)
    }

    /**
     * @return Strings to search in logs history.
     */
    def getLogSearchStrings: Seq[String] = {
        getProperties(REMOTE_LOG_SEARCH_PROP)
    }

    /**
     * @param txt Folder path to search in file system.
     */
    def setFileSearchFolderString(txt: String) {
        // Folder and pattern histories are kept separately, each limited to 20 entries by
        // addProperty.
        addProperty(txt, FILE_SEARCH_FOLDER_PROP, FILE_SEARCH_FOLDER_HISTORY_LIMIT)
    }

    /**
     * @param txt Pattern to search in file system.
     */
    def setFileSearchPatternString(txt: String) {
        addProperty(txt, FILE_SEARCH_PTRN_PROP, FILE_SEARCH_PATTERN_HISTORY_LIMIT)
    }

    /**
     * @return Last folder path to search in file system.
     */
    def getFileSearchFolderString: String = {
        getStringProperty(FILE_SEARCH_FOLDER_PROP)
    }

    /**
     * @return Last pattern to search in file system.
     */
    def getFileSearchPatternString: String = {
        getStringProperty(FILE_SEARCH_PTRN_PROP)
    }

    /**
     * @return List of folder paths history (with most recent in the tail)
     *         to search in file system.
     */
    def getFileSearchFolderStrings: Seq[String] = {
        getProperties(FILE_SEARCH_FOLDER_PROP)
    }

    /**
     * @return List of patterns history (with most recent in the tail)
     *         to search in file system.
     */
    def getFileSearchPatternStrings: Seq[String] = {
        getProperties(FILE_SEARCH_PTRN_PROP)
    }

    /**
     * @param srcId File Manager panel ID.
     * @return Files Manager panel path history.
     */
    def getFileManagerPathHistory(srcId: String): Seq[String] = {
        // The whole history is one `|`-joined string stored under a key suffixed with the panel
        // ID, so each panel keeps its own list.
        val hist = getStringProperty(FILE_MANAGER_PATH + "." + srcId)

        // Needed because splitting an empty string yields one empty element rather than none.
        if (hist.isEmpty)
            Nil
        else
            // The setter does not escape `|`, so a path containing it comes back as separate
            // entries.
            hist.split('|').toSeq
    }

    /**
     *
     * @param srcId File Manager panel ID.
     * @param paths Files Manager panel path history.
     */
    def setFileManagerPathHistory(srcId: String, paths: Seq[String]) {
        setProperty(FILE_MANAGER_PATH + "." + srcId, paths.mkString("|"))
    }

    /**
     * @return Previously saved array of tabs that was opened last time.
     */
    def getLastOpenedTabs: Seq[String] = {
        val tabs = getStringProperty(LAST_OPENED_TABS)

        // An empty value means no tabs; without this check, split would return a single empty tab
        // name.
        if (tabs.isEmpty)
            Seq.empty[String]
        else
            tabs.split('|').toSeq
    }

    /**
     * @param tabs Sequence of tabs that was opened last time.
     */
    def setLastOpenedTabs(tabs: Seq[String]) {
        assert(tabs != null)

        // Joined with `|`, the same separator that getLastOpenedTabs splits on.
        setProperty(LAST_OPENED_TABS, tabs.mkString("|"))
    }

    /**
     * Adds property's value.
     *
     * @param value Property value.
     * @param propName Property name.
     * @param limit Property max history limit.
     */
    private def addProperty(value: String, propName: String, limit: Int) {
        // Shared by the remote log folder, log search and file search histories. The bare key
        // holds the latest value, and `propName.0..n` holds the history, oldest first.
        prefs synchronized {
            prefs.put(propName, value)

            val seq = getProperties(propName)

            // A value already in the history is not moved to the end; only the bare key changes.
            // For example, with history [a, b], adding a keeps [a, b] and sets the current value
            // to a.
            if (!seq.contains(value)) {
                val paths = {
                    // When the history is full, the oldest entry is dropped. With limit 20 and 20
                    // entries, index 0 goes and the new value is written at index 19.
                    if (seq.size == limit)
                        seq.drop(1) :+ value
                    else
                        seq :+ value
                }

                var cnt = 0

                // Rewrites every index from 0, because dropping the oldest entry shifts all the
                // others down by one.
                paths.foreach(v => {
                    prefs.put(propName + "." + cnt, v)

                    cnt += 1
                })
            }

            // Persist.
            store()
        }
    }

    /**
     * Gets properties with passed in name.
     *
     * @param propName Property name.
     */
    private def getProperties(propName: String): Seq[String] = {
        assert(propName != null)

        // addProperty enters this lock while already holding it. JVM monitors are reentrant, so
        // that nested call does not block.
        prefs synchronized {
            val buf = ListBuffer.empty[String]

            var cnt = 0

            try {
                // Reads `propName.0`, `propName.1` and so on up to the first missing index, which
                // is why writers must never leave gaps.
                var v = prefs.getProperty(propName + "." + cnt)

                while (v != null) {
                    buf += v

                    cnt += 1

                    v = prefs.getProperty(propName + "." + cnt)
                }
            }
            catch {
                // A failure is logged instead of propagated, and the values read before it are
                // still returned.
                case e: Throwable =>
                    VisorLogger.omg("Visor failed to get user property: " + propName, e)
            }

            buf.toSeq
        }
    }
}
