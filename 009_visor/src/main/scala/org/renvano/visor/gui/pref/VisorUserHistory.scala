/*
 * Keeps the Visor GUI's per-user history: the last inputs of the Start Nodes dialog, SQL query
 * history and open query tabs, remote log file names and folders, and the log, file and
 * file-manager search histories. Every value is a string in the shared prefs store inherited from
 * VisorPersistent. A list is kept under indexed keys such as "remoteLog.folder.0" and
 * "remoteLog.folder.1", and readers stop at the first missing index, so writers must keep the
 * indices contiguous from 0. The bare key with no suffix holds the most recently chosen value.
 * Multi-key reads and writes lock prefs, and list writers call store() to persist the change.
 */
package org.renvano.visor.gui.pref

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.log.VisorLogger

import scala.collection.mutable.ListBuffer

/**
 * Visor user history support.
 */
object VisorUserHistory extends VisorPersistent {
    /** Parameter for 'Start Nodes'. */
    private final val START_NODES_SPEC_PATH_PROP = "startNodes.spec"

    /** Parameter for 'Start Nodes'. */
    private final val START_NODES_CFG_PATH_PROP = "startNodes.cfg"

    /** Parameter for 'Start Nodes'. */
    private final val START_NODES_PRIVATE_KEY_PATH_PROP = "startNodes.keyFile"

    /** Parameter for 'Start Nodes'. */
    private final val START_NODES_UNAME_PROP = "startNodes.uname"

    /** Parameter for 'Start Nodes'. */
    private final val START_NODES_HOST_PROP = "startNodes.host"

    /** Parameter for 'Start Nodes'. */
    private final val START_NODES_SCRIPT_PATH_PROP = "startNodes.script"

    /** Parameter for 'Start Nodes'. */
    private final val START_NODES_HOME_PATH_PROP = "startNodes.ggHome"

    /** Default for 'Start Nodes' nodes count. */
    final val START_NODES_DFLT_NODES_COUNT = 1

    /** Parameter for 'Start Nodes'. */
    private final val START_NODES_NODES_CNT_PROP = "startNodes.nodes"

    /** Default for 'Start Nodes' max connections. */
    final val START_NODES_DFLT_MAX_CONNECTIONS = 5

    /** Parameter for 'Start Nodes'. */
    private final val START_NODES_MAX_CONN_PROP = "startNodes.maxConn"

    /** Default for 'Start Nodes' connection timeout. */
    final val START_NODES_DFLT_TIMEOUT = 2

    /** Parameter for 'Start Nodes'. */
    private final val START_NODES_CONN_TIMEOUT_PROP = "startNodes.connTimeout"

    /** Default for 'Start Nodes' connection port. */
    final val START_NODES_DFLT_PORT = 22

    /** Parameter for 'Start Nodes'. */
    private final val START_NODES_PORT_PROP = "startNodes.port"

    /** Default for 'Start Nodes' username. */
    final val START_NODES_DFLT_USER_NAME = System.getProperty("user.name")

    /** Default for 'Start Nodes' restart flag. */
    final val START_NODES_DFLT_RESTART = false

    /** Parameter for 'Start Nodes'. */
    private final val START_NODES_RESTART_PROP = "startNodes.restart"

    /** Maximum count of Visor Query queries kept in history. */
    final val SQL_VIEWER_HISTORY_LIMIT = 100

    /** Parameter for Visor Query. */
    private final val SQL_VIEWER_QRYS_PROP = "sql.viewer.queries"

    /** Prefix for Visor Query tabs name. */
    final val SQL_VIEWER_TAB_NAME_PREFIX = "Query: "

    /** Parameter for Visor Query tabs name. */
    private final val SQL_VIEWER_TAB_NAME_PROP = "sql.viewer.tabName"

    /** Parameter for Visor Query tabs queries. */
    private final val SQL_VIEWER_TAB_QRY_PROP = "sql.viewer.tabQuery"

    /** Parameter for Visor Query REPLICATED cache mode reminder. */
    private final val SQL_VIEWER_REPLICATED_MODE_REMINDER_PROP = "sql.viewer.replicatedModeReminder"

    /** Maximum count of log file paths kept in history. */
    final val REMOTE_LOG_PATHS_HISTORY_LIMIT = 20

    /** Parameter for 'Remote Log Viewer'. */
    private final val REMOTE_LOG_FOLDER_PROP = "remoteLog.folder"

    /** Maximum count of search strings kept in history. */
    final val REMOTE_LOG_SEARCH_HISTORY_LIMIT = 20

    /** Maximum count of search results kept in history. */
    final val REMOTE_LOG_SEARCH_RESULTS_LIMIT = 100

    /** Parameter for 'Remote Log Viewer'. */
    private final val REMOTE_LOG_FILENAME_PROP = "remoteLog.filename"

    /** Parameter for remote log search. */
    private final val REMOTE_LOG_SEARCH_PROP = "remoteLog.search"

    /** Maximum count of File search strings kept in history. */
    final val FILE_SEARCH_HISTORY_LIMIT = 20

    /** Parameter for 'File Manager'. */
    private final val FILE_SEARCH_PROP = "filemanager.search"

    /** Parameter for 'File Manager'. */
    private final val FILE_MANAGER_PATH = "filemanager.path"

    /**
     * File name where preferences are stored.
     */
    @impl def filename: String = {
        ".visorUserHistory"
    }

    /**
     * Initializes default values.
     */
    @impl def initDefaults() {
        // Seeds first-run values under the prefs lock. Only user name, node count, max
        // connections, timeout, port and restart get defaults among the Start Nodes keys; spec,
        // config, script, home, key file and host are left unset.
        prefs.synchronized {
            prefs.setProperty(START_NODES_UNAME_PROP, START_NODES_DFLT_USER_NAME)
            prefs.setProperty(START_NODES_NODES_CNT_PROP, START_NODES_DFLT_NODES_COUNT.toString)
            prefs.setProperty(START_NODES_MAX_CONN_PROP, START_NODES_DFLT_MAX_CONNECTIONS.toString)
            prefs.setProperty(START_NODES_CONN_TIMEOUT_PROP, START_NODES_DFLT_TIMEOUT.toString)
            prefs.setProperty(START_NODES_PORT_PROP, START_NODES_DFLT_PORT.toString)
            prefs.setProperty(START_NODES_RESTART_PROP, START_NODES_DFLT_RESTART.toString)

            // Seeds the last-selected folder; the matching history entry at index 0 is written
            // below.
            prefs.setProperty(REMOTE_LOG_FOLDER_PROP, "work/log")

            prefs.setProperty(SQL_VIEWER_REPLICATED_MODE_REMINDER_PROP, "true")

            // Log file name values use the form "flag;name", where the part before the first ';'
            // is parsed by toBoolean and says whether the name is a regular expression.
            prefs.setProperty(REMOTE_LOG_FILENAME_PROP, "true;gridgain-@nid8.log\\.?\\d*")

            // Indices .0 and .1 seed the history read by getRemoteLogNames; index .0 of the folder
            // key seeds the history read by getRemoteLogFolders.
            prefs.setProperty(REMOTE_LOG_FILENAME_PROP + ".0", "true;gridgain-@nid8.log\\.?\\d*")
            prefs.setProperty(REMOTE_LOG_FOLDER_PROP + ".0", "work/log")

            prefs.setProperty(REMOTE_LOG_FILENAME_PROP + ".1", "false;renvano.log")
        }
    }

    /**
     * These getters read back the keys written by the matching setters below, or by initDefaults
     * for the keys it seeds.
     */
    def getStartNodesSpecPath: String = getStringProperty(START_NODES_SPEC_PATH_PROP)

    def getStartNodesConfigPath: String = getStringProperty(START_NODES_CFG_PATH_PROP)

    def getStartNodesScriptPath: String = getStringProperty(START_NODES_SCRIPT_PATH_PROP)

    def getStartNodesHomePath: String = getStringProperty(START_NODES_HOME_PATH_PROP)

    def getStartNodesPrivateKeyPath: String = getStringProperty(START_NODES_PRIVATE_KEY_PATH_PROP)

    def getStartNodesUserName: String = getStringProperty(START_NODES_UNAME_PROP)

    def getStartNodesHostName: String = getStringProperty(START_NODES_HOST_PROP)

    def getStartNodesNodesCount: Int = getIntProperty(START_NODES_NODES_CNT_PROP)

    def getStartNodesMaxConnections: Int = getIntProperty(START_NODES_MAX_CONN_PROP)

    def getStartNodesConnectionTimeout: Int = getIntProperty(START_NODES_CONN_TIMEOUT_PROP)

    def getStartNodesPort: Int = getIntProperty(START_NODES_PORT_PROP)

    def getStartNodesRestart: Boolean = getBoolProperty(START_NODES_RESTART_PROP)

    /**
     * @param path Spec file path.
     */
    def setStartNodesSpecPath(path: String) {
        setProperty(START_NODES_SPEC_PATH_PROP, path)
    }

    /**
     * @param path Config file path.
     */
    def setStartNodesConfigPath(path: String) {
        setProperty(START_NODES_CFG_PATH_PROP, path)
    }

    /**
     * @param path Script path.
     */
    def setStartNodesScriptPath(path: String) {
        setProperty(START_NODES_SCRIPT_PATH_PROP, path)
    }

    /**
     * @param path RenvaNo home path.
     */
    def setStartNodesHomePath(path: String) {
        setProperty(START_NODES_HOME_PATH_PROP, path)
    }

    /**
     * @param path Private key file path.
     */
    def setStartNodesPrivateKeyPath(path: String) {
        setProperty(START_NODES_PRIVATE_KEY_PATH_PROP, path)
    }

    /**
     * @param name Name of user to use on remote host.
     */
    def setStartNodesUserName(name: String) {
        setProperty(START_NODES_UNAME_PROP, name)
    }

    /**
     * @param name Name of remote host.
     */
    def setStartNodesHostName(name: String) {
        setProperty(START_NODES_HOST_PROP, name)
    }

    /**
     * @param cnt Count of nodes on one remote host.
     */
    def setStartNodesNodesCount(cnt: Int) {
        setProperty(START_NODES_NODES_CNT_PROP, cnt)
    }

    /**
     * @param cnt Maximum number of connections that could be open during start.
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
     * @param p Port number to use for SSH connection.
     */
    def setStartNodesPort(p: Int) {
        setProperty(START_NODES_PORT_PROP, p)
    }

    /**
     * @param f `True` to start nodes even if there are nodes with the same set
     *         of host and port are found. Otherwise, skip starting nodes on these hosts.
     */
    def setStartNodesRestart(f: Boolean) {
        setProperty(START_NODES_RESTART_PROP, f)
    }

    /**
     * @param qrys Sequence of SQL queries with node id and timestamp to store in history.
     */
    def setSqlViewerQueries(qrys: Seq[(Long, String, String)]) {
        // Callers must trim the list to SQL_VIEWER_HISTORY_LIMIT; with assertions disabled a
        // longer list would still be written in full.
        assert (qrys.size <= SQL_VIEWER_HISTORY_LIMIT)

        prefs.synchronized {
            var cnt = 0

            qrys.foreach(v => {
                // Each tuple is encoded as "first,second_$third". For example (42, "abc", "SELECT
                // 1") is stored as "42,abc_$SELECT 1". The Long cannot contain a comma, but the
                // second field must not contain "_$", or getSqlViewerQueries will split it at the
                // wrong place.
                prefs.put(SQL_VIEWER_QRYS_PROP + "." + cnt, v._1 + "," + v._2 + "_$" + v._3)

                cnt += 1
            })

            // Deletes indices from the new count up to the limit inclusive, so a shorter list
            // leaves no stale entries behind. Without this, the reader would keep reading old
            // queries after the new ones.
            for (i <- cnt to SQL_VIEWER_HISTORY_LIMIT)
                prefs.remove(SQL_VIEWER_QRYS_PROP + "." + i)
        }

        store()
    }

    /**
     * @return Tuple with SQL query and node id.
     */
    def getSqlViewerQueries: Seq[(Long, String, String)] = {
        // Reads indices from 0 until the first missing one and decodes each entry by the comma and
        // "_$" layout written by setSqlViewerQueries.
        prefs.synchronized {
            val buf = ListBuffer.empty[(Long, String, String)]

            try {
                var cnt = 0

                var v = prefs.getProperty(SQL_VIEWER_QRYS_PROP + "." + cnt)

                while (v != null) {
                    val i = v.indexOf(',')
                    val i2 = v.indexOf("_$", i)

                    // For "42,abc_$SELECT 1": i = 2 and i2 = 6, giving 42, "abc" and "SELECT 1". A
                    // value with no comma makes i = -1, substring throws, and the catch below ends
                    // the loop.
                    buf += ((v.substring(0, i).toLong, v.substring(i + 1, i2), v.substring(i2 + 2)))

                    cnt += 1

                    v = prefs.getProperty(SQL_VIEWER_QRYS_PROP + "." + cnt)
                }
            }
            catch {
                // A malformed entry is logged and is not rethrown, so callers get the entries
                // decoded before it; an empty sequence comes back if index 0 is bad.
                case e: Throwable => VisorLogger.omg("Visor failed to get Sql Viewer queries.", e)
            }

            buf.toSeq
        }
    }

    /**
     * @param f Flag value.
     */
    def setSqlViewerReplicatedModeReminder(f: Boolean) {
        setProperty(SQL_VIEWER_REPLICATED_MODE_REMINDER_PROP, f.toString)
    }

    /**
     * @return `True` if Visor should remind about REPLICATED cache mode when query returns more than one row.
     */
    def getSqlViewerReplicatedModeReminder: Boolean = {
        getBoolProperty(SQL_VIEWER_REPLICATED_MODE_REMINDER_PROP)
    }

    /**
     * @param tabs Sequence of SQL query tabs to store in history.
     */
    def setSqlViewerQueryTabs(tabs: Seq[(String, String)]) {
        // Writes each tab as a name key and a query key at the same index. The tab list has no
        // size limit, so stale trailing entries are removed by walking forward until no name key
        // exists, not up to a fixed bound.
        prefs.synchronized {
            var cnt = 0

            var value: String = ""

            tabs.foreach(t => {
                prefs.put(SQL_VIEWER_TAB_NAME_PROP + "." + cnt, t._1)

                prefs.put(SQL_VIEWER_TAB_QRY_PROP + "." + cnt, t._2)

                cnt += 1
            })

            value = prefs.getProperty(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)

            // Removal stops at the first index with no name key, which relies on the keys being
            // contiguous from 0.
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
     * @return Sequence of SQL query tabs.
     */
    def getSqlViewerQueryTabs: Seq[(String, String)] = {
        // Pairs each tab name with the query stored at the same index, reading until the first
        // index with no name key.
        prefs.synchronized {
            val buf = ListBuffer.empty[(String, String)]

            var cnt = 0

            var value = prefs.getProperty(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)

            while (value != null) {
                buf += ((value, prefs.getProperty(SQL_VIEWER_TAB_QRY_PROP + "." + cnt)))

                cnt += 1

                value = prefs.getProperty(SQL_VIEWER_TAB_NAME_PROP + "." + cnt)
            }

            buf.toSeq
        }
    }

    /**
     * @param isRegex Whether the log file name is a regular expression.
     * @param name Last selected log file name.
     */
    def setRemoteLogName(isRegex: Boolean, name: String) {
        // Records the chosen name as the last selection, then adds it to the history if that exact
        // (flag, name) pair is new. An existing pair keeps its place, so the order is first-use
        // order.
        prefs.synchronized {
            val value = (if (isRegex) "true;" else "false;") + name

            prefs.put(REMOTE_LOG_FILENAME_PROP, value)

            // Calls back into a method that also locks prefs; Java monitors are reentrant, so this
            // nested lock on the same thread does not block.
            val seq = this.getRemoteLogNames

            if (!seq.contains((isRegex, name))) {
                val paths = {
                    // When the history already holds REMOTE_LOG_PATHS_HISTORY_LIMIT (20) entries,
                    // the oldest at index 0 is dropped. Every entry then shifts down one index,
                    // and the new pair takes index 19.
                    if (seq.size == REMOTE_LOG_PATHS_HISTORY_LIMIT)
                        seq.drop(1) :+ (isRegex, name)
                    else
                        seq :+ (isRegex, name)
                }

                var cnt = 0

                // Rewrites every index from 0. The list never gets shorter, so no trailing keys
                // need removing.
                paths.foreach(v => {
                    prefs.put(REMOTE_LOG_FILENAME_PROP + "." + cnt, (if (v._1) "true;" else "false;") + v._2)

                    cnt += 1
                })
            }

            // Unlike the other list writers, this one persists while still holding the prefs lock.
            store()
        }
    }

    /**
     * @return Last selected log file name.
     */
    def getRemoteLogName: (Boolean, String) = {
        // Splits the last selection at its first ';'. For example "true;renvano.log" gives (true,
        // "renvano.log").
        val value = getStringProperty(REMOTE_LOG_FILENAME_PROP)

        val i = value.indexOf(';')

        try {
            (value.substring(0, i).toBoolean, value.substring(i + 1))
        }
        catch {
            // With no ';' the index is -1 and substring throws; a flag that is not "true" or
            // "false" makes toBoolean throw. Either way the error is logged and (false, "") is
            // returned.
            case e: Throwable =>
                VisorLogger.omg("Visor failed to get remote log name.", e)

                (false, "")
        }
    }

    /**
     * @return Last selected log file paths history.
     */
    def getRemoteLogNames : Seq[(Boolean, String)] = {
        // Decodes each indexed "flag;name" entry in index order; the first malformed entry is
        // logged and ends the list.
        prefs.synchronized {
            val buf = ListBuffer.empty[(Boolean, String)]

            try {
                var cnt = 0

                var v = prefs.getProperty(REMOTE_LOG_FILENAME_PROP + "." + cnt)

                while (v != null) {
                    val i = v.indexOf(';')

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
     * @param folder Last selected log folder.
     */
    def setRemoteLogFolder(folder: String) {
        // Folder history shares the 20-entry limit with the log file name history and uses the
        // same append-and-drop-oldest rule, applied in addProperty.
        addProperty(folder, REMOTE_LOG_FOLDER_PROP, REMOTE_LOG_PATHS_HISTORY_LIMIT)
    }

    /**
     * @return Last selected log folder path. If folder path was not saved previously - empty string.
     */
    def getRemoteLogFolder: String = {
        getStringProperty(REMOTE_LOG_FOLDER_PROP)
    }

    /**
     * @return Sequence of log folder paths.
     */
    def getRemoteLogFolders : Seq[String] = {
        getProperties(REMOTE_LOG_FOLDER_PROP)
    }

    /**
     * @param txt Last log search string.
     */
     def setLogSearchString(txt: String) {
        // The same update rule as for folders, with its own 20-entry limit.
        addProperty(txt, REMOTE_LOG_SEARCH_PROP, REMOTE_LOG_SEARCH_HISTORY_LIMIT)
    }

    /**
     * @return Last log search string. If search string was not saved previously - empty string.
     */
    def getLogSearchString: String = {
        getStringProperty(REMOTE_LOG_SEARCH_PROP)
    }

    /**
     * @return Search strings history.
     */
    def getLogSearchStrings: Seq[String] = {
        getProperties(REMOTE_LOG_SEARCH_PROP)
    }

    /**
      * @param txt File search string.
      */
     def setFileSearchString(txt: String) {
         // The same update rule, keeping file-manager search strings under their own key and
         // 20-entry limit.
         addProperty(txt, FILE_SEARCH_PROP, FILE_SEARCH_HISTORY_LIMIT)
     }

    /**
      * @return `File search` search string. If search string was not saved previously - empty string.
      */
        def getFileSearchString: String = {
        getStringProperty(FILE_SEARCH_PROP)
    }

     /**
      * @return Search strings history.
      */
     def getFileSearchStrings: Seq[String] = {
         getProperties(FILE_SEARCH_PROP)
     }

    /**
     * Each srcId gets its own key "filemanager.path.<srcId>", holding the whole list joined by
     * '|'. A stored empty string is mapped to Nil, because splitting "" would give one empty path.
     * A path that contains '|' reads back as two paths, and trailing empty paths are dropped by
     * split.
     */
    def getFileManagerPathHistory(srcId: String): Seq[String] = {
        val hist = getStringProperty(FILE_MANAGER_PATH + "." + srcId)

        if (hist.isEmpty)
            Nil
        else
            hist.split('|').toSeq
    }

    /**
     * Stores the list as given, with no limit or duplicate check. An empty seq is saved as "" and
     * reads back as Nil.
     */
    def setFileManagerPathHistory(srcId: String, paths: Seq[String]) {
        setProperty(FILE_MANAGER_PATH + "." + srcId, paths.mkString("|"))
    }

    /**
      * Adds new property value at specified property name.
      *
      * @param value Value to add.
      * @param propName Property name to save value at.
      * @param limit Limit for values kept in order history.
      */
     private def addProperty(value: String, propName: String, limit: Int) {
         // Stores value as the last selection, then appends it to the indexed history only if it
         // is not already there. When the history is exactly at limit, the oldest entry is dropped
         // first. For example, with limit 20 and 20 entries, a new value ends up at index 19 and
         // the old index 0 is gone.
         prefs.synchronized {
             // Save first name.
             prefs.put(propName, value)

             // Reads the current history under the same lock, so no other writer can change the
             // indices between this read and the rewrite below.
             val seq = getProperties(propName)

             // Update files history.
             if (!seq.contains(value)) {
                 val paths = {
                     if (seq.size == limit)
                         seq.drop(1) :+ value
                     else
                         seq :+ value
                 }

                 var cnt = 0

                 paths.foreach(v => {
                     prefs.put(propName + "." + cnt, v)

                     cnt += 1
                 })
             }

             store()
         }
    }

    /**
      * Gets sequence of values for specified property name.
      *
      * @param propName Property name to take values for.
      * @return Sequence of the properties values.
      */
     private def getProperties(propName: String): Seq[String] = {
         // Collects the values of propName.0, propName.1 and so on, stopping at the first missing
         // index. Any failure is logged and the values collected so far are returned.
         assert(propName != null)

         prefs.synchronized {
             val buf = ListBuffer.empty[String]

             try {
                 var cnt = 0

                 var v = prefs.getProperty(propName + "." + cnt)

                 while (v != null) {
                     buf += v

                     cnt += 1

                     v = prefs.getProperty(propName + "." + cnt)
                 }
             }
             catch {
                 case e: Throwable => VisorLogger.omg("Visor failed to get user property: " + propName, e)
             }

             buf.toSeq
         }
     }
}
