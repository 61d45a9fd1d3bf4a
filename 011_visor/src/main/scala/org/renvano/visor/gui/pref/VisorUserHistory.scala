package org.renvano.visor.gui.pref

import rapture.core.modes.returnOption._
import rapture.json._
import rapture.json.jsonBackends.scalaJson._

import org.apache.ignite.internal.util.scala.impl

/**
 * User preferences and input history holder.
 */
trait VisorUserHistory {
    /**
     * These aliases are the decode targets for a table's saved column order and widths.
     */
    type TableColumnsOrder = Array[Int]
    type TableColumnsWidth = Array[Double]

    /**
     * Sets new list of last opened tabs.
     *
     * @param tabs List of tabs.
     * @throws AssertionError Thrown in case when tabs list is null.
     */
    @impl protected def lastOpenedTabs(tabs: Seq[String])

    /**
     * Gets list of last opened tabs.
     *
     * @return List of tabs.
     */
    @impl protected def lastOpenedTabs: Seq[String]

    /**
     * Get columns order for specified tables.
     *
     * @param tbl Table name.
     * @return Saved columns order.
     */
    @impl protected def tableColumnsOrder(tbl: String): TableColumnsOrder

    /**
     * Get columns widths for specified tables.
     *
     * @param tbl Table name.
     * @return Saved column widths.
     */
    @impl protected def tableColumnsWidths(tbl: String): TableColumnsWidth

    /**
     * Save columns order and widths for specified tables.
     *
     * @param tbl Table name.
     * @param order Columns order.
     * @param width Columns widths.
     */
    @impl protected def saveTablePreferences(tbl: String, order: TableColumnsOrder, width: TableColumnsWidth)

    /**
     * Clear all saved tables order and widths.
     */
    @impl protected def clearAllTablesPreferences()

    /**
     * Save remote log folder path.
     *
     * @param folder Log folder.
     */
    @impl protected def remoteLogFolder(folder: String)

    /**
     * Gets all saved remote log folder paths.
     *
     * @return Saved remote log folder paths.
     */
    @impl protected def remoteLogFolders: Seq[String]

    /**
     * Gets last saved remote log folder path.
     *
     * @return Last saved remote log folder path.
     */
    @impl protected def remoteLogFolder: String

    /**
     * Store scan query filter value.
     *
     * @param filter Filter value.
     */
    @impl protected def scanFilter(filter: String)

    /**
     * Get all stored filter values for scan query filter.
     *
     * @return Filters values.
     */
    @impl protected def scanFilters: Seq[String]

    /**
     * Get last stored scan query filter value.
     *
     * @return Filter value.
     */
    @impl protected def scanFilter: String

    /**
     * Sets case sensitive filtration flag.
     *
     * @param caseSensitiveFilter Case sensitive filtration flag value.
     */
    @impl protected def caseSensitiveFilter(caseSensitiveFilter: Boolean)

    /**
     * Gets case sensitive filtration flag.
     *
     * @return Case sensitive filtration flag.
     */
    @impl protected def caseSensitiveFilter: Boolean

    /**
     * Sets regex filtration flag.
     *
     * @param regexFilter Regex filtration flag value.
     */
    @impl protected def regexFilter(regexFilter: Boolean)

    /**
     * Gets regex filtration flag.
     *
     * @return Regex filtration flag.
     */
    @impl protected def regexFilter: Boolean

    /**
     * Save name of remote node log.
     *
     * @param regex `true` if pattern should be considered as regular expression.
     * @param name Remote log file name.
     */
    @impl protected def remoteLogName(regex: Boolean, name: String)

    /**
     * Get saved remote log names.
     *
     * @return Remote log names.
     */
    @impl protected def remoteLogNames: Seq[VisorRemoteLogNamePref]

    /**
     * Get last saved remote log name.
     *
     * @return Last saved remote log name.
     */
    @impl protected def remoteLogName: Option[VisorRemoteLogNamePref]

    /**
     * Gets `limitLast` filter enabled flag.
     *
     * @return `true` if `limitLast` filter enabled.
     */
    @impl protected def limitLastEnabled: Boolean

    /**
     * Sets `limitLast` filter enabled flag.
     *
     * @param enabled Value to set.
     */
    @impl protected def limitLastEnabled(enabled: Boolean)

    /**
     * Gets number of last lines to show from log file. Argument for `-l` parameter.
     *
     * @return Number of last lines to show from log file.
     */
    @impl protected def limitLastLog: Int

    /**
     * Sets number of last lines to show from log file. Argument for `-l` parameter.
     *
     * @param limit Number of last lines to show from log file.
     */
    @impl protected def limitLastSize(limit: Int)

    /**
     * Add absolute file or folder path, file name pattern and other attributes to history.
     *
     * @param pattern File name pattern.
     * @param folder Absolute path to file or folder.
     * @param hidden `true` then show hidden files and folders.
     * @param regexp `true` then name pattern is regular expression.
     * @param searchFolder `true` then search folder else search file.
     * @param includeSubFolder `true` then search in nested subfolders.
     */
    @impl protected def fileSearch(pattern: String, folder: String, hidden: Boolean, regexp: Boolean,
        searchFolder: Boolean, includeSubFolder: Boolean)

    /**
     * Gets `file` and `folder` history.
     *
     * @return File history object.
     * @see `VisorFileSearchPref`
     */
    @impl protected def fileSearch: VisorFileSearchPref

    /**
     * Sets SQL viewer query history interval.
     *
     * @param hist SQL viewer query history.
     */
    @impl protected def sqlViewerHistory(hist: Seq[VisorSqlViewerHistoryPref])

    /**
     * Gets SQL viewer query history.
     *
     * @return SQL viewer query history.
     */
    @impl protected def sqlViewerHistory: Seq[VisorSqlViewerHistoryPref]

    /**
     * Sets saved SQL tabs.
     *
     * @param tabs SQL tabs info.
     */
    @impl protected def sqlViewerTabs(tabs: Seq[VisorSqlViewerTabPref])

    /**
     * Get saved SQL tabs.
     *
     * @return SQL tabs info.
     */
    @impl protected def sqlViewerTabs: Seq[VisorSqlViewerTabPref]

    /**
     * Sets whether to show warning about querying replicated cache.
     *
     * @param enabled Whether to show warning about querying replicated cache.
     */
    @impl protected def sqlViewerReplicatedReminder(enabled: Boolean)

    /**
     * Gets whether to show warning about querying replicated cache.
     *
     * @return Whether to show warning about querying replicated cache.
     */
    @impl protected def sqlViewerReplicatedReminder: Boolean

    /**
     * Sets log search string.
     *
     * @param txt Log search string.
     */
    @impl protected def logSearchString(txt: String)

    /**
     * Gets last log search string.
     *
     * @return Last log search string of empty string if it does not exist.
     */
    @impl protected def logSearchString: String

    /**
     * Gets log search string history.
     *
     * @return Log search string history.
     */
    @impl protected def logSearchStrings: Seq[String]

    /**
     * Sets next find string for specified editor.
     *
     * @param editor Editor name.
     * @param txt Find string.
     */
    @impl protected def editorFindString(editor: String, txt: String)

    /**
     * Gets last find string for specified editor.
     *
     * @return Last find string or empty string if it does not exist.
     * @param editor Editor name.
     */
    @impl protected def editorFindString(editor: String): String

    /**
     * Gets find string history.
     *
     * @return Find string history.
     * @param editor Editor name.
     */
    @impl protected def editorFindStrings(editor: String): Seq[String]

    /**
     * Sets next replace string for specified editor.
     *
     * @param editor Editor name.
     * @param txt Replace string.
     */
    @impl protected def editorReplaceString(editor: String, txt: String)

    /**
     * Gets last replace string for specified editor.
     *
     * @return Last replace string or empty string if it does not exist.
     * @param editor Editor name.
     */
    @impl protected def editorReplaceString(editor: String): String

    /**
     * Gets replace string history.
     *
     * @return Replace string history.
     * @param editor Editor name.
     */
    @impl protected def editorReplaceStrings(editor: String): Seq[String]

    /**
     * Sets editor 'Match case' flags.
     *
     * @param f Editor 'Match case' flags to set.
     */
    @impl protected def editorMatchCase(f: Boolean)

    /**
     * Gets editor 'Match case' flags.
     *
     * @return Editor 'Match case' flags to set.
     */
    @impl protected def editorMatchCase: Boolean

    /**
     * Sets editor 'Regular expression' flags.
     *
     * @param f Editor 'Regular expression' flags to set.
     */
    @impl protected def editorRegEx(f: Boolean)

    /**
     * Gets editor 'Regular expression' flags.
     *
     * @return Editor 'Regular expression' flags to set.
     */
    @impl protected def editorRegEx: Boolean

    /**
     * Sets editor 'Match whole word only' flags.
     *
     * @param f Editor 'Match whole word only' flags to set.
     */
    @impl protected def editorWholeWordCase(f: Boolean)

    /**
     * Gets editor 'Match whole word only' flags.
     *
     * @return Editor 'Match whole word only' flags to set.
     */
    @impl protected def editorWholeWord: Boolean

    /**
     * Gets start remote node arguments preferences.
     *
     * @return Previous start remote node arguments if spec exists,
     *         default arguments otherwise.
     */
    @impl protected def startRemoteNodePref: VisorStartRemoteNodePref

    /**
     * Sets run local node arguments preferences.
     *
     * @param nodesCnt Count of local nodes to start.
     * @param quite `verbose` mode flag to set, inverted.
     */
    @impl protected def startLocalNodePref(nodesCnt: Int, quite: Boolean)

    /**
     * Gets run local node arguments preferences.
     *
     * @return Previous run local node arguments if spec exists,
     *         default arguments otherwise.
     */
    @impl protected def startLocalNodePref: VisorStartLocalNodePref

    /**
     * Sets file manager's path history.
     *
     * @param srcId Path source ID.
     * @param paths List of paths.
     */
    @impl protected def fileManagerPathHistory(srcId: String, paths: Seq[String])

    /**
     * Gets file manager's path history.
     *
     * @param srcId Path source ID.
     */
    @impl protected def fileManagerPathHistory(srcId: String): Seq[String]
}

/**
 * Used to save SQL tabs info.
 *
 * @param tabName Tab name.
 * @param qry Query.
 */
case class VisorSqlViewerTabPref(tabName: String, qry: String)

/**
 * Used to save SQL viewer query history.
 *
 * @param time Time of query.
 * @param cacheName Cache name.
 * @param qry Query.
 */
case class VisorSqlViewerHistoryPref(time: Long, cacheName: String, qry: String)

/**
 * Used to store log file name info.
 *
 * @param regexp `true` if pattern should be considered as regular expression.
 * @param pattern Absolute log file name or path pattern.
 */
case class VisorRemoteLogNamePref(regexp: Boolean, pattern: String)

/**
 * Used to save file or folder path and other attributes.
 *
 * @param patterns File name pattern.
 * @param folders Absolute path to file or folder.
 * @param hidden `true` then show hidden files and folders.
 * @param regexp `true` then name pattern is regular expression.
 * @param searchFolder `true` then search folder else search file.
 * @param includeSubFolder `true` then search in nested subfolders.
 */
case class VisorFileSearchPref(
    patterns: Seq[String],
    folders: Seq[String],
    hidden: Boolean,
    regexp: Boolean,
    searchFolder: Boolean,
    includeSubFolder: Boolean
)

/**
 * Singleton companion object.
 */
object VisorFileSearchPref {
    /** Default instance. */
    lazy val dflt = VisorFileSearchPref(Seq.empty, Seq.empty, false, false, true, true)
}

/**
 * JSON based implementation of [[VisorUserHistory]].
 */
trait VisorJsonUserHistory extends VisorUserHistory with VisorJsonPersistent {
    /**
     * This setter and the other unsynchronized setters below do not call store(); they only assign
     * to prefs.
     */
    @impl def startRemoteNodePref(pref: VisorStartRemoteNodePref) {
        prefs.remote.spec = pref
    }

    @impl def startRemoteNodePref = synchronized {
        // If the saved spec is missing or does not decode, the defaults from
        // VisorStartRemoteNodePref.dflt are used instead.
        prefs.remote.spec.as[VisorStartRemoteNodePref] getOrElse VisorStartRemoteNodePref.dflt
    }

    @impl def startLocalNodePref(nodesCnt: Int, quite: Boolean) = synchronized {
        // The second argument is the inverted verbose flag, as described in the trait.
        prefs.local.spec = VisorStartLocalNodePref(nodesCnt, quite)

        store()
    }

    @impl def startLocalNodePref = synchronized {
        // If the saved spec is missing or does not decode, the defaults from
        // VisorStartLocalNodePref.dflt are used instead.
        prefs.local.spec.as[VisorStartLocalNodePref] getOrElse VisorStartLocalNodePref.dflt
    }

    /**
     * Sets new list of last opened tabs.
     *
     * @param tabs List of tabs.
     */
    @impl def lastOpenedTabs(tabs: Seq[String]) = synchronized {
        // A null list fails here with AssertionError before prefs is touched.
        assert(tabs != null)

        prefs.openedTabs = tabs

        store()
    }

    /**
     * Gets list of last opened tabs.
     *
     * @return List of tabs.
     */
    @impl def lastOpenedTabs = synchronized {
        // Because the returnOption mode is imported, as[...] gives None for a missing or mistyped
        // value, and getOrElse then supplies the default.
        prefs.as[Json].get.openedTabs.as[Seq[String]] getOrElse Seq.empty
    }

    /**
     * @param tbl Table ID.
     * @return Saved columns order.
     */
    @impl def tableColumnsOrder(tbl: String): TableColumnsOrder = synchronized {
        // The table name is only known at run time, so the key is looked up with selectDynamic. A
        // table that has never been saved yields an empty array.
        prefs.as[Json].get.common.tables.selectDynamic(tbl).order.as[TableColumnsOrder] getOrElse Array.empty
    }

    /**
     * @param tbl Table ID.
     * @return Saved column widths.
     */
    @impl def tableColumnsWidths(tbl: String): TableColumnsWidth = synchronized {
        prefs.as[Json].get.common.tables.selectDynamic(tbl).widths.as[TableColumnsWidth] getOrElse Array.empty
    }

    @impl def saveTablePreferences(tbl: String, order: TableColumnsOrder, width: TableColumnsWidth) =
        synchronized {
            val tblPrefs = prefs.common.tables.selectDynamic(tbl)

            // Values are stored as sequences under the keys `order` and `widths`, which
            // tableColumnsOrder and tableColumnsWidths read back as arrays.
            tblPrefs.updateDynamic("order")(order.toSeq)
            tblPrefs.updateDynamic("widths")(width.toSeq)

            store()
        }

    @impl def clearAllTablesPreferences() {
        // This replaces the whole tables node with an empty object, which removes the saved order
        // and widths of every table at once.
        prefs.common.tables = Json.parse("{}")

        store()
    }

    /**
     * Save remote log folder path.
     *
     * @param folder Log folder.
     */
    @impl def remoteLogFolder(folder: String) = {
        val folders = remoteLogFolders.filter(_ != folder)

        // A folder already in the history is moved to the front rather than duplicated. When the
        // remaining list holds exactly 20 entries, its oldest entry is dropped, so the history
        // stays at 20: for example, 20 stored folders plus one new folder leaves the new folder
        // and the 19 newest old ones.
        val newFolders = Seq(folder) ++ (if (folders.size == 20) folders.dropRight(1) else folders)

        prefs.remote.logFolders = newFolders
    }

    /**
     * Gets all saved remote log folder paths.
     *
     * @return Saved remote log folder paths.
     */
    @impl def remoteLogFolders = synchronized {
        prefs.as[Json].get.remote.logFolders.as[Seq[String]] getOrElse Seq.empty
    }

    /**
     * Gets last saved remote log folder path.
     *
     * @return Last saved remote log folder path.
     */
    @impl def remoteLogFolder = synchronized {
        // Calling head on an empty history throws NoSuchElementException, so this must not be
        // called before any folder has been saved.
        remoteLogFolders.head
    }

    /**
     * Store scan query filter value.
     *
     * @param filter Filter value.
     */
    @impl def scanFilter(filter: String) {
        synchronized {
            val filters = scanFilters.filter(_ != filter)

            // The same rule applies as for remote log folders: a repeated filter moves to the
            // front, and the list is kept to 20 entries.
            val newFilters = Seq(filter) ++ (if (filters.size == 20)
                filters.dropRight(1) else filters)

            prefs.remote.scanFilters = newFilters

            store()
        }
    }

    /**
     * Get all stored filter values for scan query filter.
     *
     * @return Filters values.
     */
    @impl def scanFilters = synchronized {
        prefs.as[Json].get.remote.scanFilters.as[Seq[String]] getOrElse Seq.empty
    }

    /**
     * Get last stored scan query filter value.
     *
     * @return Filter value.
     */
    @impl def scanFilter = synchronized {
        // Calling head on an empty history throws NoSuchElementException, so this must not be
        // called before any filter has been stored.
        scanFilters.head
    }

    /**
     * Sets case sensitive filtration flag.
     *
     * @param caseSensitiveFilter Case sensitive filtration flag value.
     */
    override def caseSensitiveFilter(caseSensitiveFilter: Boolean) {
        synchronized {
            prefs.remote.caseSensitiveFilter = caseSensitiveFilter

            store()
        }
    }

    /**
     * Gets case sensitive filtration flag.
     *
     * @return Case sensitive filtration flag.
     */
    override def caseSensitiveFilter = {
        synchronized {
            // A flag that has never been saved reads as `false`.
            prefs.remote.caseSensitiveFilter.as[Boolean] getOrElse false
        }
    }

    /**
     * Sets regex filtration flag.
     *
     * @param regexFilter Regex filtration flag value.
     */
    override def regexFilter(regexFilter: Boolean) {
        synchronized {
            prefs.remote.regexFilter = regexFilter

            store()
        }
    }

    /**
     * Gets regex filtration flag.
     *
     * @return Regex filtration flag.
     */
    override def regexFilter = {
        synchronized {
            prefs.remote.regexFilter.as[Boolean] getOrElse false
        }
    }

    /**
     * Save name of remote node log.
     *
     * @param selected `true` if choose node log, `false` if choose file log.
     */
    protected def remoteNodeLog(selected: Boolean) {
        prefs.remote.nodeLog = selected
    }

    /**
     * Save name of remote node log.
     *
     * @param regex `true` if pattern should be considered as regular expression.
     * @param name Remote log file name.
     */
    @impl def remoteLogName(regex: Boolean, name: String) {
        val value = VisorRemoteLogNamePref(regex, name)
        val seq = remoteLogNames.filter(_ != value)

        // Entries compare by both fields, so the same pattern saved once as a regular expression
        // and once as plain text are kept as two entries. At most 19 older entries are kept, which
        // caps the list at 20.
        prefs.remote.logNames = Seq(value) ++ seq.take(19)
    }

    /**
     * Get saved remote log names.
     *
     * @return Remote log names.
     */
    @impl def remoteLogNames = synchronized {
        prefs.as[Json].get.remote.logNames.as[Seq[VisorRemoteLogNamePref]] getOrElse Seq.empty
    }

    /**
     * Sets remote log names.
     *
     * @param names Remote log names.
     */
    protected def remoteLogNames(names: Seq[VisorRemoteLogNamePref]) {
        prefs.remote.logNames = names
    }

    /**
     * Get last saved remote log name.
     *
     * @return Last saved remote log name or `None` if node log is selected.
     */
    @impl def remoteLogName = {
        // A missing nodeLog value counts as `true`, so this returns None until
        // remoteNodeLog(false) has been called, even when log names are saved.
        if (prefs.remote.nodeLog.as[Boolean] getOrElse true)
            None
        else
            remoteLogNames.headOption
    }

    /**
     * @return Whether or not to limit last displayed lines.
     */
    @impl def limitLastEnabled: Boolean =
        prefs.remote.limitLastEnabled.as[Boolean] getOrElse false

    /**
     * Sets whether or not to limit last displayed lines.
     *
     * @param enabled flag value.
     */
    @impl def limitLastEnabled(enabled: Boolean) {
        prefs.remote.limitLastEnabled = enabled
    }

    /**
     * @return Argument for `-l` parameter.
     */
    @impl def limitLastLog: Int =
        // When nothing is saved, the `-l` argument defaults to 1.
        prefs.remote.limitLast.as[Int] getOrElse 1

    /**
     * Sets argument for `-l` parameter.
     *
     * @param limit Value to set.
     */
    @impl def limitLastSize(limit: Int) {
        prefs.remote.limitLast = limit
    }

    /**
     * Add absolute file or folder path, file name pattern and other attributes to history.
     *
     * @param pattern File name pattern.
     * @param folder Absolute path to file or folder.
     * @param hidden `true` then show hidden files and folders.
     * @param regexp `true` then name pattern is regular expression.
     * @param searchFolder `true` then search folder else search file.
     * @param includeSubFolder `true` then search in nested subfolders.
     */
    @impl def fileSearch(pattern: String, folder: String, hidden: Boolean, regexp: Boolean,
        searchFolder: Boolean, includeSubFolder: Boolean) {
        synchronized {
            val fhist = prefs.as[Json].get.filemanager.search.folders.as[Seq[String]] getOrElse Seq.empty
            // Folders and patterns are deduplicated and capped separately, each at the new value
            // plus 19 older ones. The four flags are not kept as history; the latest call
            // overwrites them.
            val folders = Seq(folder) ++ fhist.filter(_ != folder).take(19)

            val phist = prefs.as[Json].get.filemanager.search.patterns.as[Seq[String]] getOrElse Seq.empty
            val patterns = Seq(pattern) ++ phist.filter(_ != pattern).take(19)

            prefs.filemanager.search = VisorFileSearchPref(patterns, folders, hidden, regexp, searchFolder, includeSubFolder)

            store()
        }
    }

    /**
     * Gets `file` and `folder` history.
     *
     * @return File history object.
     * @see `VisorFileSearchPref`
     */
    @impl def fileSearch = synchronized {
        // If nothing is saved or the value does not decode, this gives the default instance: empty
        // histories with folder search and subfolder search on.
        prefs.filemanager.search.as[VisorFileSearchPref] getOrElse VisorFileSearchPref.dflt
    }

    @impl def sqlViewerHistory(hist: Seq[VisorSqlViewerHistoryPref]) {
        synchronized {
            // Limit history size.
            prefs.sqltab.history = hist.take(99)

            store()
        }
    }

    @impl def sqlViewerHistory = synchronized {
        prefs.as[Json].get.sqltab.history.as[Seq[VisorSqlViewerHistoryPref]] getOrElse Seq.empty
    }

    @impl def sqlViewerTabs(tabs: Seq[VisorSqlViewerTabPref]) {
        synchronized {
            prefs.sqltab.tabs = tabs

            store()
        }
    }

    @impl def sqlViewerTabs = synchronized {
        prefs.as[Json].get.sqltab.tabs.as[Seq[VisorSqlViewerTabPref]] getOrElse Seq.empty
    }

    @impl def sqlViewerReplicatedReminder(enabled: Boolean) {
        synchronized {
            prefs.sqltab.replicatedReminder = enabled

            store()
        }
    }

    @impl def sqlViewerReplicatedReminder = synchronized {
        prefs.sqltab.replicatedReminder.as[Boolean] getOrElse false
    }

    @impl def logSearchString(txt: String) = synchronized {
        val hist = logSearchStrings.filter(_ != txt)

        // A repeated string moves to the front. This history is not truncated, so its length is
        // not bounded here.
        prefs.log.search.pattern = Seq(txt) ++ hist
    }

    @impl def logSearchString = synchronized {
        // With no history, this returns an empty string rather than failing.
        logSearchStrings.headOption getOrElse ""
    }

    @impl def logSearchStrings = synchronized {
        prefs.as[Json].get.log.search.pattern.as[Seq[String]] getOrElse Seq.empty
    }

    @impl def editorFindString(editor: String, txt: String) = synchronized {
        val hist = editorFindStrings(editor).filter(_ != txt)

        // Each editor keeps its own find history under its name: the new string plus up to 9 older
        // ones, so at most 10.
        prefs.editor.find.updateDynamic(editor)(Seq(txt) ++ hist.take(9))
    }

    @impl def editorFindString(editor: String) = synchronized {
        // With no history for this editor, this returns an empty string.
        editorFindStrings(editor).headOption getOrElse ""
    }

    @impl def editorFindStrings(editor: String) = synchronized {
        prefs.as[Json].get.editor.find.selectDynamic(editor).as[Seq[String]] getOrElse Seq.empty
    }

    @impl def editorReplaceString(editor: String, txt: String) = synchronized {
        val hist = editorReplaceStrings(editor).filter(_ != txt)

        // Each editor keeps its own replace history under its name: the new string plus up to 9
        // older ones, so at most 10.
        prefs.editor.replace.updateDynamic(editor)(Seq(txt) ++ hist.take(9))
    }

    @impl def editorReplaceString(editor: String) = synchronized {
        editorReplaceStrings(editor).headOption getOrElse ""
    }

    @impl def editorReplaceStrings(editor: String) = synchronized {
        prefs.as[Json].get.editor.replace.selectDynamic(editor).as[Seq[String]] getOrElse Seq.empty
    }

    @impl def editorMatchCase(f: Boolean) = synchronized {
        prefs.editor.matchcase = f

        store()
    }

    @impl def editorMatchCase = prefs.editor.matchcase.as[Boolean] getOrElse false

    @impl def editorRegEx(f: Boolean) = synchronized {
        prefs.editor.regexp = f

        store()
    }

    @impl def editorRegEx = prefs.editor.regexp.as[Boolean] getOrElse false

    @impl def editorWholeWordCase(f: Boolean) = synchronized {
        prefs.editor.wholeword = f

        store()
    }

    @impl def editorWholeWord = prefs.editor.wholeword.as[Boolean] getOrElse false

    @impl def fileManagerPathHistory(srcId: String, paths: Seq[String]) = synchronized {
        prefs.filemanager.pathHistory.updateDynamic(srcId)(paths)

        store()
    }

    @impl def fileManagerPathHistory(srcId: String): Seq[String] = synchronized {
        // Each source ID has its own path list, and an unknown ID gives an empty sequence.
        prefs.as[Json].get.filemanager.pathHistory.selectDynamic(srcId).as[Seq[String]] getOrElse Seq.empty
    }
}
