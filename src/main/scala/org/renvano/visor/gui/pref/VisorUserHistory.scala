/*
 * Keeps Visor UI dialog values and input histories in a key-value store, `prefs`, inherited from
 * VisorPersistent; filename names that store and initDefaults seeds it. Single values go through
 * the inherited getStringProperty, getIntProperty, getBoolProperty and setProperty helpers.
 * Histories are kept under numbered keys such as "key.0", "key.1", which readers scan upward until
 * the first missing index, so writers must keep the indices contiguous. Methods that touch several
 * keys hold the `prefs` monitor for the whole change and then call store(). addProperty and
 * setRemoteLogName also put the latest value under the bare key and cap the list by dropping the
 * oldest entry.
 */
package org.renvano.visor.gui.pref

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.log.VisorLogger

import scala.collection.mutable.ListBuffer

/**
 * User preferences history specific to Visor UI.
 */
object VisorUserHistory extends VisorPersistent {
    /** */
    final val START_NODES_DFLT_NODES_COUNT = 1

    /** */
    final val START_NODES_DFLT_MAX_CONNECTIONS = 5

    /** */
    final val START_NODES_DFLT_TIMEOUT = 2

    /** */
    final val START_NODES_DFLT_PORT = 22

    /** */
    final val START_NODES_DFLT_USER_NAME = System.getProperty("user.name")

    /** */
    final val START_NODES_DFLT_RESTART = false

    /** */
    final val SQL_VIEWER_HISTORY_LIMIT = 100

    /** */
    final val SQL_VIEWER_TAB_NAME_PREFIX = "Query: "

    /** */
    final val REMOTE_LOG_PATHS_HISTORY_LIMIT = 20

    /** */
    final val REMOTE_LOG_SEARCH_HISTORY_LIMIT = 20

    /** */
    final val REMOTE_LOG_SEARCH_RESULTS_LIMIT = 100

    /** */
    final val EDITOR_FIND_HISTORY_LIMIT = 10

    /** */
    final val EDITOR_REPLACE_HISTORY_LIMIT = 10

    /** */
    final val FILE_SEARCH_FOLDER_HISTORY_LIMIT = 20

    /** */
    final val FILE_SEARCH_PATTERN_HISTORY_LIMIT = 20

    /** */
    final private val START_NODES_SPEC_PATH_PROP = "startNodes.spec"

    /** */
    final private val START_NODES_CFG_PATH_PROP = "startNodes.cfg"

    /** */
    final private val START_NODES_PRIVATE_KEY_PATH_PROP = "startNodes.keyFile"

    /** */
    final private val START_NODES_UNAME_PROP = "startNodes.uname"

    /** */
    final private val START_NODES_HOST_PROP = "startNodes.host"

    /** */
    final private val START_NODES_SCRIPT_PATH_PROP = "startNodes.script"

    /** */
    final private val START_NODES_HOME_PATH_PROP = "startNodes.ggHome"

    /** */
    final private val START_NODES_NODES_CNT_PROP = "startNodes.nodes"

    /** */
    final private val START_NODES_LOCAL_NODES_CNT_PROP = "startNodes.localNodes"

    /** */
    final private val START_NODES_MAX_CONN_PROP = "startNodes.maxConn"

    /** */
    final private val START_NODES_CONN_TIMEOUT_PROP = "startNodes.connTimeout"

    /** */
    final private val START_NODES_PORT_PROP = "startNodes.port"

    /** */
    final private val START_NODES_RESTART_PROP = "startNodes.restart"

    /** */
    final private val SQL_VIEWER_QRYS_PROP = "sql.viewer.queries"

    /** */
    final private val SQL_VIEWER_TAB_NAME_PROP = "sql.viewer.tabName"

    /** */
    final private val SQL_VIEWER_TAB_QRY_PROP = "sql.viewer.tabQuery"

    /** */
    final private val SQL_VIEWER_REPLICATED_MODE_REMINDER_PROP = "sql.viewer.replicatedModeReminder"

    /** */
    final private val REMOTE_LOG_FOLDER_PROP = "remoteLog.folder"

    /** */
    final private val REMOTE_LOG_FILENAME_PROP = "remoteLog.filename"

    /** */
    final private val REMOTE_LOG_SEARCH_PROP = "remoteLog.search"

    /** */
    final private val FILE_SEARCH_PROP = "filemanager.search"

    /** */
    final private val EDITOR_FIND_PROP = "editor.find."

    /** */
    final private val EDITOR_REPLACE_PROP = "editor.replace."

    /** */
    final private val EDITOR_MATCH_CASE_PROP = "editor.match_case"

    /** */
    final private val EDITOR_REGEX_PROP = "editor.regex"

    /** */
    final private val EDITOR_WHOLE_WORD_PROP = "editor.whole_word"

    /** */
    final private val FILE_SEARCH_PTRN_PROP = "filemanager.search"

    /** */
    final private val FILE_SEARCH_FOLDER_PROP = "filemanager.search.folder"

    /** */
    final private val FILE_MANAGER_PATH = "filemanager.path"

    /** */
    final private val LAST_OPENED_TABS = "visor.last.openedTabs"

    /**
     * Given to the inherited persistence code as the store's name; the leading dot is part of the
     * name.
     */
    @impl def filename = ".visorUserHistory"

    /**
     * Seeds first-use values under the `prefs` monitor, so a reader never sees a half-seeded set.
     * This method does not call store() itself. Both the remote and the local node counts start
     * from START_NODES_DFLT_NODES_COUNT (1).
     */
    @impl def initDefaults() {
        prefs.synchronized {
            // START_NODES_DFLT_USER_NAME is read from the JVM's user.name property once, when this
            // object is initialized.
            prefs.setProperty(START_NODES_UNAME_PROP, START_NODES_DFLT_USER_NAME)
            prefs.setProperty(START_NODES_NODES_CNT_PROP, START_NODES_DFLT_NODES_COUNT.toString)
            prefs.setProperty(START_NODES_LOCAL_NODES_CNT_PROP, START_NODES_DFLT_NODES_COUNT.toString)
            prefs.setProperty(START_NODES_MAX_CONN_PROP, START_NODES_DFLT_MAX_CONNECTIONS.toString)
            prefs.setProperty(START_NODES_CONN_TIMEOUT_PROP, START_NODES_DFLT_TIMEOUT.toString)
            prefs.setProperty(START_NODES_PORT_PROP, START_NODES_DFLT_PORT.toString)
            prefs.setProperty(START_NODES_RESTART_PROP, START_NODES_DFLT_RESTART.toString)
            // The folder is seeded both as the current value and, at the end of this block, as
            // history entry ".0", so getRemoteLogFolder and getRemoteLogFolders agree from the
            // start.
            prefs.setProperty(REMOTE_LOG_FOLDER_PROP, "work/log")
            prefs.setProperty(SQL_VIEWER_REPLICATED_MODE_REMINDER_PROP, "true")
            // File-name values use the form "<isRegex>;<name>", which getRemoteLogName splits at
            // the first ';'. The ".0" and ".1" keys below form the history that getRemoteLogNames
            // reads.
            prefs.setProperty(REMOTE_LOG_FILENAME_PROP, "true;gridgain-@nid8.log\\.?\\d*")
            prefs.setProperty(REMOTE_LOG_FILENAME_PROP + ".0", "true;gridgain-@nid8.log\\.?\\d*")
            prefs.setProperty(REMOTE_LOG_FILENAME_PROP + ".1", "false;renvano.log")
            prefs.setProperty(REMOTE_LOG_FOLDER_PROP + ".0", "work/log")
        }
    }

    /**
     * Gets path to spec file used in start nodes dialog.
     *
     * @return Path to spec file used in start nodes dialog.
     */
    def getStartNodesSpecPath: String = {
        // initDefaults does not seed this key, so the result is whatever getStringProperty yields
        // for a key that was never set.
        getStringProperty(START_NODES_SPEC_PATH_PROP)
    }

    /**
     * Gets path to config file used in start nodes dialog.
     *
     * @return Path to config file used in start nodes dialog.
     */
    def getStartNodesConfigPath: String = {
        getStringProperty(START_NODES_CFG_PATH_PROP)
    }

    /**
     * Gets path to script file used in start nodes dialog.
     *
     * @return Path to script file used in start nodes dialog.
     */
    def getStartNodesScriptPath: String = {
        getStringProperty(START_NODES_SCRIPT_PATH_PROP)
    }

    /**
     * Gets path to RenvaNo installation home folder used in start nodes dialog.
     *
     * @return Path to RenvaNo installation home folder used in start nodes dialog.
     */
    def getStartNodesHomePath: String = {
        getStringProperty(START_NODES_HOME_PATH_PROP)
    }

    /**
     * Gets path to private key file used in start nodes dialog.
     *
     * @return Path to private key file used in start nodes dialog.
     */
    def getStartNodesPrivateKeyPath: String = {
        getStringProperty(START_NODES_PRIVATE_KEY_PATH_PROP)
    }

    /**
     * Gets user name used in start nodes dialog.
     *
     * @return User name used in start nodes dialog or empty string if not set.
     */
    def getStartNodesUserName: String = {
        // initDefaults seeds this key with the JVM user name, so a fresh store returns the local
        // account name.
        getStringProperty(START_NODES_UNAME_PROP)
    }

    /**
     * Gets host name used in start nodes dialog.
     *
     * @return Host name used in start nodes dialog or empty string if not set.
     */
    def getStartNodesHostName: String = {
        getStringProperty(START_NODES_HOST_PROP)
    }

    /**
     * Gets count of nodes to start on each remote host used in start nodes dialog.
     *
     * @return Count of nodes to start on each remote host.
     */
    def getStartNodesNodesCount: Int = {
        // initDefaults seeds this key with "1", and setStartNodesNodesCount overwrites it.
        getIntProperty(START_NODES_NODES_CNT_PROP)
    }

    /**
     * Gets count of nodes to start on localhost used in start nodes dialog.
     *
     * @return Count of nodes to start on localhost.
     */
    def getStartNodesLocalNodesCount: Int = {
        getIntProperty(START_NODES_LOCAL_NODES_CNT_PROP)
    }

    /**
     * Gets count of maximum open permits used in start nodes dialog.
     *
     * @return Maximum open permits.
     */
    def getStartNodesMaxConnections: Int = {
        getIntProperty(START_NODES_MAX_CONN_PROP)
    }

    /**
     * Gets SSH connection timeout used in start nodes dialog.
     *
     * @return SSH connection timeout.
     */
    def getStartNodesConnectionTimeout: Int = {
        // initDefaults seeds this key with "2"; the unit is whatever the start nodes dialog uses,
        // since nothing here converts it.
        getIntProperty(START_NODES_CONN_TIMEOUT_PROP)
    }

    /**
     * Gets SSH connection port used in start nodes dialog.
     *
     * @return SSH connection port
     */
    def getStartNodesPort: Int = {
        // initDefaults seeds this key with "22".
        getIntProperty(START_NODES_PORT_PROP)
    }

    /**
     * Gets restart flag used in start nodes dialog.
     *
     * @return Restart flag.
     */
    def getStartNodesRestart: Boolean = {
        // initDefaults seeds this key with "false".
        getBoolProperty(START_NODES_RESTART_PROP)
    }

    /**
     * @param path Path to spec file used in start nodes dialog.
     */
    def setStartNodesSpecPath(path: String) {
        // The inherited setProperty writes a single key; unlike the history writers here, this
        // method neither takes the `prefs` monitor itself nor calls store().
        setProperty(START_NODES_SPEC_PATH_PROP, path)
    }

    /**
     * @param path Path to config file used in start nodes dialog.
     */
    def setStartNodesConfigPath(path: String) {
        setProperty(START_NODES_CFG_PATH_PROP, path)
    }

    /**
     * @param path Path to script file used in start nodes dialog.
     */
    def setStartNodesScriptPath(path: String) {
        setProperty(START_NODES_SCRIPT_PATH_PROP, path)
    }

    /**
     * @param path Path to RenvaNo installation home folder used in start nodes dialog.
     */
    def setStartNodesHomePath(path: String) {
        setProperty(START_NODES_HOME_PATH_PROP, path)
    }

    /**
     * @param path Path to private key file used in start nodes dialog.
     */
    def setStartNodesPrivateKeyPath(path: String) {
        setProperty(START_NODES_PRIVATE_KEY_PATH_PROP, path)
    }

    /**
     * @param name User name used in start nodes dialog.
     */
    def setStartNodesUserName(name: String) {
        setProperty(START_NODES_UNAME_PROP, name)
    }

    /**
     * @param name Host name used in start nodes dialog.
     */
    def setStartNodesHostName(name: String) {
        setProperty(START_NODES_HOST_PROP, name)
    }

    /**
     * @param cnt Count of nodes to start on each host used in start nodes dialog.
     */
    def setStartNodesNodesCount(cnt: Int) {
        // The Int is passed as is, to an inherited setProperty overload that accepts it;
        // getIntProperty reads it back.
        setProperty(START_NODES_NODES_CNT_PROP, cnt)
    }

    /**
     * @param cnt Count of nodes to start on localhost.
     */
    def setStartNodesLocalNodesCount(cnt: Int) {
        setProperty(START_NODES_LOCAL_NODES_CNT_PROP, cnt)
    }

    /**
     * @param cnt Count of maximum open permits used in start nodes dialog.
     */
    def setStartNodesMaxConnections(cnt: Int) {
        setProperty(START_NODES_MAX_CONN_PROP, cnt)
    }

    /**
     * @param t SSH connection timeout used in start nodes dialog.
     */
    def setStartNodesConnectionTimeout(t: Int) {
        setProperty(START_NODES_CONN_TIMEOUT_PROP, t)
    }

    /**
     * @param p SSH connection port used in start nodes dialog.
     */
    def setStartNodesPort(p: Int) {
        setProperty(START_NODES_PORT_PROP, p)
    }

    /**
     * @param f Restart flag used in start nodes dialog.
     */
    def setStartNodesRestart(f: Boolean) {
        // The Boolean is passed to an inherited setProperty overload, and getBoolProperty reads it
        // back.
        setProperty(START_NODES_RESTART_PROP, f)
    }

    /**
     * Sets list of queries in SQL Viewer.
     *
     * @param qrys Sequence of queries to save.
     *             Triple data format: <query retuning time>,<query input>_$<query text>
     */
    def setSqlViewerQueries(qrys: Seq[(Long, String, String)]) {
        // Precondition: the caller has already trimmed the list to SQL_VIEWER_HISTORY_LIMIT (100)
        // entries.
        assert(qrys.size <= SQL_VIEWER_HISTORY_LIMIT)

        // The monitor is held across the writes and the cleanup, so a concurrent
        // getSqlViewerQueries never sees a mix of the old and new lists.
        prefs.synchronized {
            var cnt = 0

            qrys.foreach(q => {
                // Each entry is stored as "<time>,<input>_$<text>". For example, (42, "src",
                // "select 1") becomes "42,src_$select 1" under "sql.viewer.queries.0". It reads
                // back intact only if the input part holds no "_$", because the reader splits at
                // the first "_$" after the comma.
                prefs.put(SQL_VIEWER_QRYS_PROP + "." + cnt, q._1 + "," + q._2 + "_$" + q._3)

                cnt += 1
            })

            // Removes leftover entries from an earlier, longer list, from the new count through
            // index 100 inclusive. For example, saving 3 queries after 5 removes ".3" through
            // ".100". Without this, the reader would keep reading the stale ".3" and ".4".
            for (i <- cnt to SQL_VIEWER_HISTORY_LIMIT)
                prefs.remove(SQL_VIEWER_QRYS_PROP + "." + i)
        }

        // Store is called after the monitor is released, and it persists the whole store, not only
        // these keys.
        store()
    }

    /**
     * Gets list of queries in SQL Viewer.
     *
     * @return queries Sequence of queries to load.
     *                 Triple data format: <query retuning time>,<query input>_$<query text>
     */
    def getSqlViewerQueries: Seq[(Long, String, String)] = {
        // Reads entries from index 0 upward and stops at the first missing index, which
        // setSqlViewerQueries guarantees is the end of the list.
        prefs.synchronized {
            val buf = ListBuffer.empty[(Long, String, String)]

            var cnt = 0

            try {
                var v = prefs.getProperty(SQL_VIEWER_QRYS_PROP + "." + cnt)

                while (v != null) {
                    // The time ends at the first ','. The input ends at the first "_$" after that
                    // comma. For "42,src_$select 1", i = 2 and i2 = 6, which gives (42, "src",
                    // "select 1"). With no ',' the index is -1, substring throws, and the catch
                    // below ends the scan.
                    val i = v.indexOf(',')
                    val i2 = v.indexOf("_$", i)

                    buf += ((v.substring(0, i).toLong, v.substring(i + 1, i2), v.substring(i2 + 2)))

                    cnt += 1

                    v = prefs.getProperty(SQL_VIEWER_QRYS_PROP + "." + cnt)
                }
            }
            catch {
                // A malformed entry, whether it lacks a separator or has a non-numeric time, is
                // logged, and the scan stops. The caller still gets the entries parsed before it.
                case e: Throwable => VisorLogger.omg("Visor failed to get SQL Viewer queries.", e)
            }

            buf.toSeq
        }
    }

    /**
     * Sets 'replicated mode reminder' flag state.
     *
     * @param f Boolean value indicating whether to show 'replicated mode reminder' or not.
     */
    def setSqlViewerReplicatedModeReminder(f: Boolean) {
        // Stored as the text "true" or "false", the same form initDefaults seeds ("true"), and
        // read back by getBoolProperty.
        setProperty(SQL_VIEWER_REPLICATED_MODE_REMINDER_PROP, f.toString)
    }

    /**
     * Gets 'replicated mode reminder' flag.
     *
     * @return Boolean value indicating whether to show 'replicated mode reminder' or not.
     */
    def getSqlViewerReplicatedModeReminder: Boolean = {
        getBoolProperty(SQL_VIEWER_REPLICATED_MODE_REMINDER_PROP)
    }

    /**
     * Sets list of query tabs in SQL Viewer.
     *
     * @param tabs Sequence of tabs to save.
     *             Pair data format: <query name>,<query text>
     */
    def setSqlViewerQueryTabs(tabs: Seq[(String, String)]) {
        // A tab's name and query share an index under two parallel keys, so the monitor keeps each
        // pair consistent for readers.
        prefs.synchronized {
            var cnt = 0

            tabs.foreach(t => {
                // Assumes each tab tuple holds a name and a query, as the scaladoc's <query
                // name>,<query text> describes.
                prefs.put(SQL_VIEWER_TAB_NAME_PROP + "." + cnt, t._1)
                prefs.put(SQL_VIEWER_TAB_QRY_PROP + "." + cnt, t._2)

                cnt += 1
            })

            // Removes old tabs beyond the new count. It walks the name keys upward and stops at
            // the first missing one, unlike the fixed range used for queries. For example, saving
            // 2 tabs after 4 removes ".2" and ".3" of both keys.
            var value = prefs.getProperty(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)

            while (value != null) { 
                prefs.remove(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)
                prefs.remove(SQL_VIEWER_TAB_QRY_PROP + "." + cnt)

                cnt += 1

                value = prefs.getProperty(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)
            }
        }

        // Persists the whole store once the monitor is released.
        store()
    }

    /**
     * Gets list of query tabs in SQL Viewer.
     *
     * @return Query tabs in SQL Viewer.
     */
    def getSqlViewerQueryTabs: Seq[(String, String)] = {
        // The buffer is local to this call, so it can be created outside the lock; only the reads
        // of `prefs` need the monitor.
        val buf = ListBuffer.empty[(String, String)]

        prefs.synchronized {
            var cnt = 0
            var value = prefs.getProperty(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)

            while (value != null) {
                // Pairs each name with the query at the same index. The query is null if only the
                // name key exists.
                buf += ((value, prefs.getProperty(SQL_VIEWER_TAB_QRY_PROP + "." + cnt)))

                cnt += 1

                value = prefs.getProperty(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)
            }

            buf.toSeq
        }
    }

    /**
     * Sets new current log file name.
     *
     * @param isRegex Whether log file name is a regular expression.
     * @param name Log file name.
     */
    def setRemoteLogName(isRegex: Boolean, name: String) {
        // The monitor covers the whole read-modify-write of the current name and its history.
        // getRemoteLogNames can lock the same monitor again because JVM monitors are reentrant.
        prefs.synchronized {
            val value = if (isRegex) "true;" else "false;"

            // The current name is always updated, even when the history below stays unchanged.
            prefs.put(REMOTE_LOG_FILENAME_PROP, value + name)

            // Drops the same name stored with the opposite flag, so each name appears at most once
            // in the history. For example, setting (true, "a.log") over a history holding (false,
            // "a.log") removes that entry and then appends the new one.
            val seq = getRemoteLogNames.filter(_ != (!isRegex, name))

            // An exact match already in the history leaves the list and its order untouched.
            if (!seq.contains((isRegex, name))) {
                // When the list already holds REMOTE_LOG_PATHS_HISTORY_LIMIT (20) entries, the
                // oldest, at index 0, is dropped before the new pair is appended at the end.
                val paths = if (seq.size == REMOTE_LOG_PATHS_HISTORY_LIMIT) seq.drop(1) :+ (isRegex, name) else seq :+ (isRegex, name)

                var cnt = 0

                // Rewrites every index from 0, because dropping or filtering shifts each entry
                // down one slot.
                paths.foreach(p => {
                    val value = if (p._1) "true;" else "false;"

                    prefs.put(REMOTE_LOG_FILENAME_PROP + "." + cnt, value + p._2)

                    cnt += 1
                })
            }

            // Unlike most writers here, this one persists while still holding the monitor.
            store()
        }
    }

    /**
     * Gets current log file name.
     *
     * @return Log file name.
     */
    def getRemoteLogName: (Boolean, String) = {
        // The value is the form written by setRemoteLogName and seeded by initDefaults: a flag, a
        // ';', then the name.
        val value = getStringProperty(REMOTE_LOG_FILENAME_PROP)

        val i = value.indexOf(';')

        // A value with no ';' makes substring throw. A flag other than "true" or "false" in any
        // letter case makes toBoolean throw. Both cases are logged and fall through to (false,
        // "").
        try
            return (value.substring(0, i).toBoolean, value.substring(i + 1))
        catch {
            case e: Throwable => VisorLogger.omg("Visor failed to get remote log name.", e)
        }

        (false, "")
    }

    /**
     * Gets list of remote log file names.
     *
     * @return Log file names.
     */
    def getRemoteLogNames: Seq[(Boolean, String)] = {
        // Uses the same contiguous scan as getProperties, but each entry is split into its flag
        // and name at the first ';'.
        prefs.synchronized {
            val buf = ListBuffer.empty[(Boolean, String)]

            var cnt = 0

            try {
                var v = prefs.getProperty(REMOTE_LOG_FILENAME_PROP + "." + cnt)

                while (v != null) {
                    val i = v.indexOf(';')

                    // For "false;renvano.log", i = 5, which gives (false, "renvano.log"). A
                    // malformed entry throws here, and the catch keeps the pairs read before it.
                    buf += ((v.substring(0, i).toBoolean, v.substring(i + 1)))

                    cnt += 1

                    v = prefs.getProperty(REMOTE_LOG_FILENAME_PROP + "." + cnt)
                }
            }
            catch {
                case e: Throwable => VisorLogger.omg("Visor failed to get list of remote log names.", e)
            }

            buf.toSeq
        }
    }

    /**
     * Sets new remote log folder path.
     *
     * @param folder Remote log folder path.
     */
    def setRemoteLogFolder(folder: String) {
        // Makes the folder current and adds it to a history capped at 20 entries, through
        // addProperty.
        addProperty(folder, REMOTE_LOG_FOLDER_PROP, REMOTE_LOG_PATHS_HISTORY_LIMIT)
    }

    /**
     * Gets remote log folder path.
     *
     * @return Remote log folder path.
     */
    def getRemoteLogFolder: String = {
        getStringProperty(REMOTE_LOG_FOLDER_PROP)
    }

    /**
     * Gets remote log folder paths.
     *
     * @return Remote log folder paths.
     */
    def getRemoteLogFolders: Seq[String] = {
        // Returns only the numbered history entries; the current folder under the bare key is not
        // included.
        getProperties(REMOTE_LOG_FOLDER_PROP)
    }

    /**
     * Sets new log search string.
     *
     * @param txt Log search string.
     */
    def setLogSearchString(txt: String) {
        // The history is capped at REMOTE_LOG_PATHS_HISTORY_LIMIT (20).
        addProperty(txt, REMOTE_LOG_SEARCH_PROP, REMOTE_LOG_PATHS_HISTORY_LIMIT)
    }

    /**
     * Gets log search string.
     *
     * @return Log search string.
     */
    def getLogSearchString: String = {
        getStringProperty(REMOTE_LOG_SEARCH_PROP)
    }

    /**
     * Gets log search strings.
     *
     * @return Log search strings.
     */
    def getLogSearchStrings: Seq[String] = {
        getProperties(REMOTE_LOG_SEARCH_PROP)
    }

    /**
     * Sets file search string.
     *
     * @param txt File search string.
     */
    def setFileSearchString(txt: String) {
        addProperty(txt, FILE_SEARCH_PROP, REMOTE_LOG_SEARCH_HISTORY_LIMIT)
    }

    /**
     * Gets file search string.
     *
     * @return File search string, empty if none was saved.
     */
    def getFileSearchString: String = {
        getStringProperty(FILE_SEARCH_PROP)
    }

    /**
     * Gets file search strings.
     *
     * @return File search strings.
     */
    def getFileSearchStrings: Seq[String] = {
        getProperties(FILE_SEARCH_PROP)
    }

    /**
     * Sets new editor 'find' string.
     *
     * @param editor Editor identifier.
     * @param txt Editor 'find' string.
     */
    def setEditorFindString(editor: String, txt: String) {
        // The editor id is appended to the key, so each editor keeps its own current value and
        // history. For example, editor "sql" uses "editor.find.sql" and "editor.find.sql.0", and
        // so on. The history is capped at 10.
        addProperty(txt, EDITOR_FIND_PROP + editor, EDITOR_FIND_HISTORY_LIMIT)
    }

    /**
     * Gets 'find' string.
     *
     * @param editor Editor identifier.
     * @return Editor 'find' string.
     */
    def getEditorFindString(editor: String): String = {
        getStringProperty(EDITOR_FIND_PROP + editor)
    }

    /**
     * Gets list of editor 'find' strings.
     *
     * @param editor Editor identifier.
     * @return List of editor 'find' strings.
     */
    def getEditorFindStrings(editor: String): Seq[String] = {
        getProperties(EDITOR_FIND_PROP + editor)
    }

    /**
     * Sets new editor 'replace' string.
     *
     * @param editor Editor identifier.
     * @param txt Editor 'replace' string.
     */
    def setEditorReplaceString(editor: String, txt: String) {
        // Uses the same per-editor keying as the find strings, under the "editor.replace." prefix,
        // with a cap of 10.
        addProperty(txt, EDITOR_REPLACE_PROP + editor, EDITOR_REPLACE_HISTORY_LIMIT)
    }

    /**
     * Gets editor 'replace' string.
     *
     * @param editor Editor identifier.
     * @return Editor 'replace' string.
     */
    def getEditorReplaceString(editor: String): String = {
        getStringProperty(EDITOR_REPLACE_PROP + editor)
    }

    /**
     * Gets list of editor 'replace' strings.
     *
     * @param editor Editor identifier.
     * @return List of editor 'replace' strings.
     */
    def getEditorReplaceStrings(editor: String): Seq[String] = {
        getProperties(EDITOR_REPLACE_PROP + editor)
    }

    /**
     * Sets editor 'Match case' value.
     *
     * @param f State of 'Match case' checkbox.
     */
    def setEditorMatchCase(f: Boolean) {
        // The flag key does not take an editor id, so match case, regex and whole word are shared
        // by all editors.
        setProperty(EDITOR_MATCH_CASE_PROP, f)
    }

    /**
     * Gets editor 'Match case' value.
     *
     * @return State of 'Match case' checkbox.
     */
    def getEditorMatchCase: Boolean = {
        getBoolProperty(EDITOR_MATCH_CASE_PROP)
    }

    /**
     * Sets editor 'RegEx' value.
     *
     * @param f State of 'RegEx' checkbox.
     */
    def setEditorRegEx(f: Boolean) {
        setProperty(EDITOR_REGEX_PROP, f)
    }

    /**
     * Gets editor 'RegEx' value.
     *
     * @return value State of 'RegEx' checkbox.
     */
    def getEditorRegEx: Boolean = {
        getBoolProperty(EDITOR_REGEX_PROP)
    }

    /**
     * Sets editor 'Whole word' case.
     *
     * @param f State of 'Whole word' checkbox.
     */
    def setEditorWholeWordCase(f: Boolean) {
        setProperty(EDITOR_WHOLE_WORD_PROP, f)
    }

    /**
     * Gets editor 'Whole word' case.
     *
     * @return State of 'Whole word' checkbox.
     */
    def getEditorWholeWord: Boolean = {
        getBoolProperty(EDITOR_WHOLE_WORD_PROP)
    }

    /**
     * Sets file search folder string.
     *
     * @param txt Search folder string.
     */
    def setFileSearchFolderString(txt: String) {
        // The history is capped at FILE_SEARCH_FOLDER_HISTORY_LIMIT (20) entries, through
        // addProperty.
        addProperty(txt, FILE_SEARCH_FOLDER_PROP, FILE_SEARCH_FOLDER_HISTORY_LIMIT)
    }

    /**
     * Sets file search pattern string.
     *
     * @param txt Search pattern string.
     */
    def setFileSearchPatternString(txt: String) {
        // The history is capped at FILE_SEARCH_PATTERN_HISTORY_LIMIT (20) entries.
        addProperty(txt, FILE_SEARCH_PTRN_PROP, FILE_SEARCH_PATTERN_HISTORY_LIMIT)
    }

    /**
     * Gets file search folder string.
     *
     * @return Gets file search folder string.
     */
    def getFileSearchFolderString: String = {
        getStringProperty(FILE_SEARCH_FOLDER_PROP)
    }

    /**
     * Gets file search pattern string.
     *
     * @return Gets file search pattern string.
     */
    def getFileSearchPatternString: String = {
        getStringProperty(FILE_SEARCH_PTRN_PROP)
    }

    /**
     * Gets list of file search folder strings.
     *
     * @return List of file search folder strings.
     */
    def getFileSearchFolderStrings: Seq[String] = {
        // Like the other list getters, this returns the numbered entries oldest first, since
        // addProperty appends new values at the end.
        getProperties(FILE_SEARCH_FOLDER_PROP)
    }

    /**
     * Gets list of file search pattern strings.
     *
     * @return List of file search pattern strings.
     */
    def getFileSearchPatternStrings: Seq[String] = {
        getProperties(FILE_SEARCH_PTRN_PROP)
    }

    /**
     * Gets file manager path history value.
     *
     * @return List of path histories.
     */
    def getFileManagerPathHistory(srcId: String): Seq[String] = {
        // The whole history for one srcId is a single value joined with '|', not a numbered list.
        // A path containing '|' therefore reads back as two entries.
        val hist = getStringProperty(FILE_MANAGER_PATH + "." + srcId)

        // An empty value must map to Nil, because splitting "" gives one empty element, not an
        // empty array.
        if (hist.isEmpty)
            Nil
        else
            hist.split('|').toSeq
    }

    /**
     * @param srcId File manager unique ID.
     * @param paths History paths by source.
     */
    def setFileManagerPathHistory(srcId: String, paths: Seq[String]) {
        // An empty sequence is stored as "", which getFileManagerPathHistory reads back as Nil.
        setProperty(FILE_MANAGER_PATH + "." + srcId, paths.mkString("|"))
    }

    /**
     * @return List of nodes IDs.
     */
    def getLastOpenedTabs: Seq[String] = {
        val tabs = getStringProperty(LAST_OPENED_TABS)

        // Uses the same '|' format as the file manager history; an empty value gives no tabs, not
        // one blank tab.
        if (tabs.isEmpty)
            Seq.empty
        else
            tabs.split('|').toSeq
    }

    /**
     * @param tabs Nodes IDs to save.
     */
    def setLastOpenedTabs(tabs: Seq[String]) {
        // Precondition: the caller passes a sequence, even if it is empty, never null.
        assert(tabs != null)

        setProperty(LAST_OPENED_TABS, tabs.mkString("|"))
    }

    /**
     * Limited history helper function.
     *
     * @param value Property value.
     * @param propName Property name for history.
     * @param limit History limit.
     */
    private def addProperty(value: String, propName: String, limit: Int) {
        // Holds the monitor across the update, the read of the history and its rewrite. The nested
        // lock in getProperties is allowed because JVM monitors are reentrant.
        prefs.synchronized {
            // The bare key always gets the latest value, even when that value is already in the
            // history.
            prefs.put(propName, value)

            val seq = getProperties(propName)

            // A duplicate is neither added again nor moved to the end.
            if (!seq.contains(value)) {
                // When the list is full, the oldest entry is dropped. For example, with limit 10
                // and ".0" through ".9" filled, adding "x" discards the old ".0", shifts the
                // others down one, and stores "x" at ".9".
                val paths = if (seq.size == limit) seq.drop(1) :+ value else seq :+ value

                var cnt = 0

                // Rewrites indices from 0 to keep them contiguous for getProperties. It never
                // removes a key, so the list can only stay the same length or grow.
                paths.foreach(p => {
                    prefs.put(propName + "." + cnt, p)

                    cnt += 1
                })
            }

            // Persists while still holding the monitor.
            store()
        }
    }

    /**
     * Gets values for specified properties. Properties are stored as sequence of properties
     * in format key, key.0, key.1, key.2, ..., key.n
     *
     * @param propName Property name for history.
     * @return List for specified properties.
     */
    private def getProperties(propName: String): Seq[String] = {
        // Precondition: the property name must be non-null, because it is used as the prefix of
        // every key read below.
        assert(propName != null)

        prefs.synchronized {
            val buf = ListBuffer.empty[String]

            var cnt = 0

            try {
                // Scans "propName.0", "propName.1", and so on, stopping at the first missing
                // index. The bare propName key, which holds the current value, is not returned.
                var v = prefs.getProperty(propName + "." + cnt)

                while (v != null) {
                    buf += v

                    cnt += 1

                    v = prefs.getProperty(propName + "." + cnt)
                }
            }
            catch {
                // Any failure is logged, and the values read so far are returned instead of the
                // exception being thrown.
                case e: Throwable => VisorLogger.omg("Visor failed to get user property: " + propName, e)
            }

            buf.toSeq
        }
    }
}
