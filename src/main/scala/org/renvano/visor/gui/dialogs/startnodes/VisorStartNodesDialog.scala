/*
 * Provides a Swing dialog that builds a table of SSH node-start specifications and then asks the
 * grid to start nodes on those remote hosts. Rows enter the table model either by parsing an INI
 * topology file or from the manual entry fields, and the table can be saved back to an INI file. A
 * table-model listener keeps the action buttons and the host and node counters in step with the
 * rows. Start goes through a confirmation dialog, closes this dialog, which saves the field values
 * to user history, and runs the request on a one-off background thread whose outcome is reported
 * through the logger. The class body's vals are initialised in source order, so any field used by
 * an initialiser statement must be declared above that statement.
 */
package org.renvano.visor.gui.dialogs.startnodes

import scala.collection.JavaConversions._
import scala.util.control.Breaks._

import java.awt._
import java.io.{File, FileOutputStream, PrintStream}
import javax.swing._
import javax.swing.event._

import org.renvano.scalar._
import scalar._
import org.renvano.visor._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.utils.{VisorGuiDebuggable, VisorRunnable}

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.lang.GridTuple3
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.nodestart.{GridNodeStartUtils, GridRemoteStartSpecification}
import org.renvano.grid.util.scala.impl
import org.renvano.grid._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.pref.VisorUserHistory
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.plaf.VisorTheme.titledBorder

/**
 * Simple start node result holder.
 */
private case class Result(host: String, ok: Boolean, errMsg: String = null) {
    // Built from each result tuple returned by the grid start call; errMsg keeps its null default
    // when no message is given.
    assert(host != null)
}

/**
 * Start nodes dialog.
 */
final private class VisorStartNodesDialog(win: Window) extends VisorDialog(win) with VisorGuiDebuggable {
    /**
     * Enables start action with dynamically changing tooltip.
     *
     * @param isEnabled `True` if button should be enabled, `false` otherwise.
     */
    private[this] def enableStartAction(isEnabled: Boolean) {
        // Callers pass whether the table has rows: false at construction and the row-count test
        // from the table-model listener.
        startAct.setEnabled(isEnabled)
        // The tooltip is swapped along with the enabled state, so a disabled Start button explains
        // that required parameters are missing.
        startAct.putValue(Action.SHORT_DESCRIPTION, if (isEnabled) startActEnabledTooltip else startActDisabledTooltip)
    }

    /**
     * Resets parameters to theirs default values.
     */
    private[this] def reset() {
        // Only the widgets are reset; the stored user history is not touched until close() writes
        // the current values back.
        specTf.setText("")
        configTf.setText("")
        priKeyTf.setText("")
        // The user name goes back to the history's default user name rather than to empty, unlike
        // the other text fields.
        unameTf.setText(VisorUserHistory.START_NODES_DFLT_USER_NAME)
        pwdTf.setText("")
        hostTf.setText("")
        scriptPathTf.setText("")
        homePathTf.setText("")
        // Spinner defaults: 1 node, 5 parallel connections, SSH port 22 and a 2-second timeout.
        numNodesSpin.setValue(VisorUserHistory.START_NODES_DFLT_NODES_COUNT)
        maxConnsSpin.setValue(VisorUserHistory.START_NODES_DFLT_MAX_CONNECTIONS)
        portSpin.setValue(VisorUserHistory.START_NODES_DFLT_PORT)
        timeoutSpin.setValue(VisorUserHistory.START_NODES_DFLT_TIMEOUT)
        restartCheckBox.setSelected(false)

        // Emptying the model is what drives the button states and counters back to their
        // empty-table values, through the table-model listener.
        mdl.clear()
    }

    /**
     * Checks if is possible to add file.
     */
    private[this] def checkSpecFile() {
        // Only checks that the text is non-empty; whether the path exists is checked later, in
        // addSpecFile.
        addSpecAct.setEnabled(specTf.getText.length() > 0)
    }

    /**
     * Shows XML spec file open dialog to choose file.
     */
    private[this] def chooseSpecFile() {
        // The chooser opens in the RenvaNo home folder and shows only files accepted by the INI
        // filter.
        val fc = fileChooser(
            "Choose Topology Specification File",
            JFileChooser.OPEN_DIALOG,
            Some(new File(GridUtils.getRenvaNoHome)),
            INI_FILES_FILTER
        )

        if (fc.showDialog(this, "Choose") == JFileChooser.APPROVE_OPTION) {
            val specFilename = fc.getSelectedFile.getAbsolutePath

            specTf.setText(specFilename)

            // Choosing a file loads it at once, so the Load File button is needed only for a path
            // typed by hand.
            addSpecFile(specFilename)
        }
    }

    /**
     * Loads data from specified file and places its content in table model.
     *
     * @param specFilename specification file name.
     */
    private[this] def addSpecFile(specFilename: String) {
        val file = new File(specFilename)

        // Directories and missing paths are rejected with a message and nothing is added to the
        // table.
        if (!file.exists() || !file.isFile) {
            VisorMessageBox.wtf(this, "Specification file with this path does not exist:<br>" + specFilename)

            return
        }

        try {
            // parseFile returns a pair whose two parts are passed together to specifications; that
            // call returns a map whose values are collections of specs, and each spec is added as
            // one row.
            val t = GridNodeStartUtils.parseFile(file)

            // Taken before any rows are added: with 3 existing rows idx is 2, so the view scrolls
            // to the last old row, just above the new ones; with an empty table, -1 becomes 0.
            val idx = mdl.getRowCount - 1

            // New specs are appended; rows already in the table stay.
            for (c <- GridNodeStartUtils.specifications(t.get1, t.get2).values(); s <- c)
                mdl.addRow(s)

            if (mdl.getRowCount > 0)
                tbl.scrollRowToVisible(math.max(0, idx))
        }
        catch {
            // A parse failure is shown in an error box instead of being thrown to the Swing
            // caller.
            case e: Exception =>
                VisorMessageBox.omg(this, "Error parsing specification file.", e)
        }
    }

    /**
     * Saves data form table model to specified file.
     */
    private[this] def saveSpecFile() {
        val fc = fileChooser(
            "Save Topology Specification File",
            JFileChooser.SAVE_DIALOG,
            Some(new File(GridUtils.getRenvaNoHome)),
            INI_FILES_FILTER
        )

        if (fc.showDialog(this, "Save") == JFileChooser.APPROVE_OPTION) {
            val f = fc.getSelectedFile

            // Replacing an existing file needs the user's confirmation; a new file is written
            // without asking.
            val save = if (f.exists()) {
                VisorMessageBox.ask(this, "Save confirmation",
                    "File <b>%s</b> already exists. Do you want to replace it?" format f.getName)
            }
            else
                true

            if (save) {
                val path = f.getAbsolutePath

                // ".ini" is appended when missing: "topo" is written as "topo.ini", while "a.ini"
                // is kept as it is.
                val out = new PrintStream(
                    new FileOutputStream(if (path.endsWith(".ini")) path else path + ".ini")
                )

                // Null and empty values are skipped, so a spec with no script writes no "script="
                // line at all.
                def write(k: String, v: Any) {
                    val s = if (v == null) "" else v.toString

                    if (!s.isEmpty)
                        out.println(k + "=" + s)
                }

                try {
                    for (row <- 0 until mdl.getRowCount) {
                        val spec = mdl.spec(row)

                        // The row index is the format argument, so sections are numbered from 1:
                        // row 0 gets "[host1]".
                        out.println("[host%d]" format row + 1)

                        // The keys written here match the parameter names used in doStartNodes,
                        // except that the key entry holds keyName, not the key itself.
                        write("host", spec.host)
                        write("port", spec.port)
                        write("uname", spec.username)
                        write("passwd", spec.password)
                        write("key", spec.keyName)
                        write("nodes", spec.nodes)
                        write("ggHome", spec.ggHome)
                        write("cfg", spec.configuration)
                        write("script", spec.script)

                        // A blank line separates one host section from the next.
                        out.println("")
                    }
                }
                catch {
                    // Any failure while writing is shown in an error box; the finally block still
                    // closes the stream.
                    case e: Throwable =>
                        VisorMessageBox.omg(this, "Failed to save topology specification file.", e)
                }
                finally {
                    out.close()
                }
            }
        }
    }

    /**
     * Shows dialog to choose private key file.
     */
    private[this] def choosePrivateKeyFile() {
        // Starts in the user's home folder and, unlike the spec chooser, applies no file filter.
        val fc = fileChooser(
            "Choose Private Key File",
            JFileChooser.OPEN_DIALOG,
            Some(new File(System.getProperty("user.home")))
        )

        // Hidden files and folders are listed so that they can be chosen.
        fc.setFileHidingEnabled(false)

        if (fc.showDialog(this, "Choose") == JFileChooser.APPROVE_OPTION)
            priKeyTf.setText(fc.getSelectedFile.getAbsolutePath)
    }

    /**
     * Adds node start specification row from data in GUI.
     */
    private[this] def addRow() {
        // Validation happens inside a breakable block, with each failed check showing a message
        // and moving focus to the field at fault.
        breakable {
            val host = hostTf.getText.trim
            val port = portSpin.getValue.asInstanceOf[Integer]
            val uname = unameTf.getText.trim
            // The password is read from the char array of the password field, so passwd is a
            // string here even when the field is empty.
            val passwd = new String(pwdTf.getPassword)

            var keyFile: File = null
            val keyFileName = priKeyTf.getText.trim

            // A key file is used only when its path is filled in; the file must then exist and be
            // a regular file.
            if (!keyFileName.isEmpty) {
                keyFile = new File(keyFileName)

                if (!keyFile.exists() || !keyFile.isFile) {
                    VisorMessageBox.wtf(this, "Private key file with this path does not exists:<br>" + keyFile.getAbsolutePath)

                    priKeyTf.requestFocusInWindow()

                    break()
                }
            }

            val nodes = numNodesSpin.getValue.asInstanceOf[Integer]
            val ggHome = homePathTf.getText.trim
            // A blank remote config becomes null, while the home path and script path stay as
            // trimmed, possibly empty, strings.
            val cfg = if (configTf.getText.trim.isEmpty) null else configTf.getText.trim
            val script = scriptPathTf.getText.trim

            if (host.isEmpty) {
                VisorMessageBox.wtf(this, "Host name can not be empty.")
                hostTf.requestFocusInWindow()

                break()
            }

            try
                GridNodeStartUtils.expandHost(host)
            catch {
                case e: IllegalArgumentException =>
                    VisorMessageBox.wtf(this, "Host range can not be parsed: " + host)
                    hostTf.requestFocusInWindow()

                    break()
            }

            if (uname.isEmpty) {
                VisorMessageBox.wtf(this, "User name can not be empty.")
                unameTf.requestFocusInWindow()

                break()
            }

            // A password is required only when no private key file was given; a key alone is
            // enough.
            if ((passwd == null || passwd.isEmpty) && keyFile == null) {
                VisorMessageBox.wtf(this, "Password name can not be empty if private key is not specified.")
                pwdTf.requestFocusInWindow()

                break()
            }

            // The model reports whether the row was added, and the view scrolls to the new last
            // row only in that case.
            if (mdl.addRow(new GridRemoteStartSpecification(host, port, uname, passwd, keyFile, nodes, ggHome, cfg, script)))
                tbl.scrollRowToVisible(mdl.getRowCount - 1)
        }
    }

    /**
     * Start nodes in separate thread.
     */
    private[this] def startNodes() {
        // The confirmation dialog gets the whole model and the restart flag; only an OK status
        // goes on to start nodes.
        val dlg = new VisorStartNodesConfirmDialog(mdl, restartCheckBox.isSelected, VisorStartNodesDialog.this)

        dlg.centerShow()

        if (dlg.status == JOptionPane.OK_OPTION) {
            // The dialog closes before the work starts, and close() saves the current field values
            // to user history; the start parameters are still read from these widgets afterwards.
            close()

            // A new single-thread executor is made for each start, and its shutdown in the finally
            // block lets the thread end after this one task, whether it succeeds or throws.
            val pool = scala.actors.threadpool.Executors.newSingleThreadExecutor()

            pool.submit(VisorRunnable.toVisorRunnable(() => {
                try {
                    doStartNodes()
                }
                finally {
                    pool.shutdown()
                }
            }))
        }
    }

    /**
     * Start nodes in current thread.
     */
    private[this] def doStartNodes() {
        // Runs on the background executor thread; the checks below log the problem and use the
        // breakable block to report failures.
        breakable {
            // Collect parameters of valid specifications.
            var maps = Seq[java.util.Map[String, Any]]()

            // Rows whose spec is not valid are skipped; only valid specs become parameter maps for
            // the grid.
            for (i <- 0 until mdl.getRowCount) {
                val s = mdl.spec(i)

                if (s.valid) {
                    maps = maps :+ mapAsJavaMap(scala.collection.Map[String, Any](
                        "host" -> s.host,
                        "port" -> s.port,
                        "uname" -> s.username,
                        "passwd" -> s.password,
                        "key" -> s.key,
                        "nodes" -> s.nodes,
                        "ggHome" -> s.ggHome,
                        "cfg" -> s.configuration,
                        "script" -> s.script
                    ))
                }
            }

            // No valid rows means nothing is sent to the grid and only a warning is logged.
            if (maps.isEmpty) {
                VisorLogger.wtf("Start failed: hosts list is empty.")

                break()
            }

            // Starts empty so that the failure and success reporting below has nothing to report
            // if the call does not return results.
            var res = Seq.empty[Result]

            try {
                // The timeout spinner is in seconds and is sent in milliseconds, so 2 becomes
                // 2000; max connections is passed unchanged as the parallel SSH limit per host.
                res = VisorGuiModel.cindy.startNodes(
                    maps.map(_.asInstanceOf[java.util.Map[String, Object]]),
                    null,
                    restartCheckBox.isSelected,
                    timeoutSpin.getValue.asInstanceOf[Integer] * 1000,
                    maxConnsSpin.getValue.asInstanceOf[Integer]
                ).get.map((t: GridTuple3[String, java.lang.Boolean, String]) => Result(t.get1, t.get2, t.get3)).toSeq
            }
            catch {
                // Grid errors and executor rejections are logged with different texts; other
                // exceptions are not caught here.
                case e: GridException =>
                    VisorLogger.omg("Start failed: " + e.getMessage)

                    break()
                case e: scala.actors.threadpool.RejectedExecutionException =>
                    VisorLogger.omg("Start failed due to system error.", e)

                    break()
            }

            // Every host that failed is logged with its own error message, while success is
            // reported by a single message.
            val fails = res.filter(!_.ok)

            // Process failed hosts.
            fails.foreach(r => VisorLogger.omg("Failed to start node on host '" + r.host + "' (" + r.errMsg + ")"))

            // Process successful hosts.
            if (res.exists(_.ok))
                // The wording uses the node counter label: "Node" only when it reads exactly "1",
                // otherwise "Nodes".
                VisorLogger.fyi((if (nodeCntLb.getText == "1") "Node" else "Nodes") + " start request sent.")
        }
    }

    // Start enabled/disabled tooltip messages.
    private[this] val startActEnabledTooltip =
        "<html>" +
        "<b>Start</b> One Or More Nodes On Remote Host(s)" +
        "</html>"

    /**
     * These tooltips must be declared before startAct and before the enableStartAction(false)
     * call, because class vals are initialised in source order.
     */
    private[this] val startActDisabledTooltip =
        "<html>" +
        "<b>Can Not Start</b> Because Required Parameters Are Missing" +
        "</html>"

    // Input fields.
    private[this] val specTf = VisorValueTextField(
        "Spec File *.ini:",
        "<html>" +
            "Choose <b>Node Startup Specification</b> File" +
        "</html>",
        40, 0,
        VisorUserHistory.getStartNodesSpecPath
    )

    /**
     * Like the other text fields, it starts with the value saved by the last close().
     */
    private[this] val configTf = VisorValueTextField(
        "Remote Config:",
        "<html><b>Remote XML Configuration File Path</b>" +
            "<br>Can Be Absolute Or Relative To Remote RenvaNo Installation Folder" +
        "</html>",
        40, 0,
        VisorUserHistory.getStartNodesConfigPath
    )

    private[this] val priKeyTf = VisorValueTextField(
        "Private Key:",
        "<html>Choose SSH <b>Private Key</b> File</html>",
        40, 0,
        VisorUserHistory.getStartNodesPrivateKeyPath
    )

    private[this] val unameTf = VisorValueTextField(
        "Username:",
        "<html>SSH <b>Username</b></html>",
        40, 0,
        VisorUserHistory.getStartNodesUserName
    )

    /**
     * The password is the only field with no history value, and close() never saves it.
     */
    private[this] val pwdTf = new VisorPasswordField(
        "Password:",
        "<html>SSH <b>Password</b></html>",
        40
    )

    private[this] val hostTf = VisorValueTextField(
        "Host Name:",
        "<html>" +
            "Choose Remote <b>Host</b><br>" +
            "It Could Be A Host Name Or IP Or Range Of IPs<br>" +
            "Example Of Range: <b>192.168.1.100~150</b><br>" +
            "Which Means All IPs From 192.168.1.100 To 192.168.1.150 Inclusively" +
        "</html>",
        40, 0,
        VisorUserHistory.getStartNodesHostName
    )

    private[this] val scriptPathTf = VisorValueTextField(
        "Script Path:",
        "<html><b>Start Script Path</b> (Relative To RenvaNo Home)" +
            "<br>Default Is \"bin/ggstart.sh\" For Unix Or \"bin\\ggstart.bat\" For Windows" +
        "</html>",
        40, 0,
        VisorUserHistory.getStartNodesScriptPath
    )

    private[this] val homePathTf = VisorValueTextField(
        "Home Path:",
        "<html><b>RenvaNo Home</b> Path On Remote Host" +
            "<br>If Not Provided It Will Be Taken From RENVANO_HOME Environment Variable" +
        "</html>",
        40, 0,
        VisorUserHistory.getStartNodesHomePath
    )

    /**
     * Spinner arguments after the tooltip are initial value, minimum, maximum, step and a width;
     * node count ranges from 1 to 999.
     */
    private[this] val numNodesSpin = VisorValueSpinner(
        "Nodes:",
        "<html>Number Of <b>Nodes</b> To Start</html>",
        VisorUserHistory.getStartNodesNodesCount, 1, 999, 1,
        3
    )

    /**
     * Between 1 and 10 parallel SSH connections per host.
     */
    private[this] val maxConnsSpin = VisorValueSpinner(
        "Maximum Connections:",
        "<html>" +
            "Maximum Number Of Nodes That Can Be Started <b>In Parallel</b> On One Host At Once" +
            "<br>This Actually Means Number Of Parallel SSH Connections To Each SSH Server" +
            "</html>",
        VisorUserHistory.getStartNodesMaxConnections, 1, 10, 1,
        3
    )

    /**
     * Timeout ranges from 1 to 600 seconds and is converted to milliseconds in doStartNodes.
     */
    private[this] val timeoutSpin = VisorValueSpinner(
        "Connection Timeout:",
        "<html><b>Connection Timeout</b> In Seconds</html>",
        VisorUserHistory.getStartNodesConnectionTimeout, 1, 600, 1,
        3
    )

    /**
     * Accepts any TCP port from 1 to 65535 and is given a wider width of 5.
     */
    private[this] val portSpin = VisorValueSpinner(
        "Port:",
        "<html>" +
            "SSH Server <b>Port</b> Number" +
            "<br>Port Number Of SSH Server That Runs On Remote Host Where Nodes Are Started" +
            "<br>Most SSH Servers Use 22 As A Default" +
        "</html>",
        VisorUserHistory.getStartNodesPort, 1, 65535, 1,
        5
    )

    /**
     * The restart flag goes both to the confirmation dialog and to the grid start call.
     */
    private[this] val restartCheckBox = new VisorCheckBox(
        text = "Restart Nodes",
        tip = "<html>" +
            "Indicates That <b>Existing Nodes</b> On The Host Will Be Restarted" +
        "</html>",
        selected = VisorUserHistory.getStartNodesRestart
    )

    // Data table model.
    private[this] val mdl = new VisorStartNodesTableModel
    /**
     * Every row change in this model is handled by the table-model listener further down.
     */
    private[this] val tbl = new VisorTable(mdl)

    /**
     * Although named "Preview", it opens the confirmation dialog; the real start happens only
     * after OK.
     */
    private[this] val startAct = VisorAction(
        name = "Preview",
        icon = "bullet_triangle_glass_green",
        tooltip = startActEnabledTooltip,
        body = _ => startNodes()
    )

    // The table starts empty, so Start is disabled until the table-model listener sees rows.
    enableStartAction(false)

    /** Action to add node start specifications from text field. */
    private[this] val addSpecAct = VisorAction(
        name = "Load File",
        tooltip = "<html>" +
            "Add <b>Node Startup Specifications</b> From File" +
        "</html>",
        body = _ => addSpecFile(specTf.getText)
    )

    /** Action to show files dialog to choose xml with specification. */
    private[this] val chooseSpecAct = VisorAction(
        name = "Browse",
        icon = "folder_view",
        tooltip = "<html>" +
            "Choose <b>Topology Specification</b> File" +
        "</html>",
        body = _ => chooseSpecFile()
    )

    /** Action to save specification to file. */
    private[this] val saveSpecAct = VisorAction(
        name = "Save",
        tooltip = "<html>Save <b>Topology Specification</b> To File</html>",
        body = _ => saveSpecFile()
    )

    /** Action to show dialog to choose file with private key. */
    private[this] val choosePriKeyAct = VisorAction(
        name = "Browse",
        icon = "folder_view",
        tooltip = "<html>Choose <b>Private Key</b> File</html>",
        body = _ => choosePrivateKeyFile()
    )

    /** Action to add parameters for one host spec. */
    private[this] val addRowAct = VisorAction(
        name = "Add Entry",
        tooltip = "<html>Add <b>Node Startup Specification For Host</b></html>",
        body = _ => addRow()
    )

    /** Action to remove row. */
    private[this] val rmRowAct = VisorAction(
        name = "Remove",
        icon = "selection_delete",
        tooltip = "<html><b>Remove</b> Selected Row</html>",
        body = _ => mdl.removeSelectedRow()
    )

    // Remove starts disabled and is enabled only while a row is selected in a non-empty table.
    rmRowAct.setEnabled(false)

    /** Actions to clear table. */
    private[this] val clearAct = VisorAction(
        name = "Clear All",
        tooltip = "<html><b>Clear</b> All Table Entries</html>",
        body = _ => mdl.clear()
    )

    // Clear All and Save start disabled and follow the row count from then on.
    clearAct.setEnabled(false)

    /** Action to reset parameters. */
    private[this] val resetAct = VisorAction(
        name = "&Reset",
        tooltip = "<html><b>Clear</b> Table Entries " +
            "And Set All Fields To Defaults</html>",
        body = _ => reset()
    )

    // Save needs at least one row, so it is disabled here and enabled by the table-model listener.
    saveSpecAct.setEnabled(false)

    // Add listener that will properly enable/disable add button.
    specTf.getDocument.addDocumentListener(new DocumentListener {
        // All three document events call the same check, so typing, deleting or replacing the spec
        // path keeps Load File in step; it is also called once after setup because the field may
        // already hold a path from history.
        def changedUpdate(e: DocumentEvent) {
            checkSpecFile()
        }

        def removeUpdate(e: DocumentEvent) {
            checkSpecFile()
        }

        def insertUpdate(e: DocumentEvent) {
            checkSpecFile()
        }
    })

    // Initial state of add button.
    checkSpecFile()

    // Both Browse actions share the same name; their mnemonic key is cleared so neither has a
    // keyboard shortcut.
    chooseSpecAct.putValue(Action.MNEMONIC_KEY, null)
    choosePriKeyAct.putValue(Action.MNEMONIC_KEY, null)

    // Shows four rows before scrolling, and single selection matches the Remove action, which
    // removes one selected row.
    tbl.setVisibleRowCount(4)
    tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    mdl.sortableTable = tbl

    /**
     * Both counters start with the same brace pattern that the table-model listener later fills
     * with the counts.
     */
    private[this] val hostCntLb = VisorStyledLabel("{0:b}")
    private[this] val nodeCntLb = VisorStyledLabel("{0:b}")

    // Add listener that will properly enable/disable remove buttons.
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            // Events sent while the selection is still changing are ignored; -1 means no row is
            // selected.
            if (!evt.getValueIsAdjusting)
                rmRowAct.setEnabled(tbl.getSelectedRow != -1)
        }
    })

    // Add listener that will properly enable/disable clear and save buttons.
    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            // Recomputed on every model change: button states first, then the host and node totals
            // from all rows.
            val rowCnt = mdl.getRowCount
            val hasRows = rowCnt > 0

            enableStartAction(hasRows)

            // Remove needs both rows and a selected row, so clearing the table also disables it.
            rmRowAct.setEnabled(hasRows && tbl.getSelectedRow != -1)
            clearAct.setEnabled(hasRows)
            saveSpecAct.setEnabled(hasRows)

            var hCnt = 0
            var nCnt = 0

            for (i <- 0 until rowCnt) {
                // Column 0 holds the host entry, which may be a range; expandHost turns it into a
                // list of hosts so each host is counted.
                val hostSpec = mdl.getValueAt(i, 0).toString

                val c = GridNodeStartUtils.expandHost(hostSpec).size()

                hCnt += c
                // Column 2 holds nodes per host, so an entry that expands to 3 hosts with 2 nodes
                // adds 3 to the host count and 6 to the node count.
                nCnt += c * mdl.getValueAt(i, 2).asInstanceOf[Int]
            }

            hostCntLb.setStyledText("{" + hCnt + ":b}")
            nodeCntLb.setStyledText("{" + nCnt + ":b}")
        }
    })

    // The nulls in the popup action list place separators between the remove, export and copy
    // groups.
    tbl.addPopup(Option(Seq(
        rmRowAct,
        clearAct,
        null,
        tbl.exportAction,
        null,
        tbl.copyRowsAction
    )))

    // Layout the GUI.
    {
        // Row constraints follow the order of the adds below: import panel, manual entry panel,
        // Add Entry button, counters bar, the table, which takes the extra height, and common
        // parameters; the banner goes north.
        val helper = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, grow]",
            "[]10[]5[]10[][fill,grow]10[]10[]").
            add(new VisorDialogBanner("node_play", "Start Nodes",
                "Start One Or More Nodes On Remote Hosts Using SSH"), "north").
            // Top panel with table import controls.
            add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[][fill, grow][]").
                setBorder(titledBorder("Multiple Entries")).
                add(specTf.nameLabel).
                add(specTf).
                add(VisorButton(chooseSpecAct)).
                add(VisorButton(addSpecAct)).
                container).
            // Panel without table to quickly fill first connection params.
            add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[][fill,grow]20[][fill,grow]", "[]10[]10[]10[]").
                setBorder(titledBorder("Manual SSH Entry")).
                add(unameTf.nameLabel).
                add(unameTf).
                add(priKeyTf.nameLabel).
                add(priKeyTf, "split 2").
                add(VisorButton(choosePriKeyAct)).
                add(pwdTf.nameLabel).
                add(pwdTf).
                add(configTf.nameLabel).
                add(configTf).
                add(homePathTf.nameLabel).
                add(homePathTf).
                add(scriptPathTf.nameLabel).
                add(scriptPathTf).
                add(hostTf.nameLabel).
                add(hostTf).
                add(portSpin.nameLabel).
                add(portSpin, "split 3, w pref !").
                add(numNodesSpin.nameLabel, "gapleft 20").
                add(numNodesSpin, "w pref!, gapright push").
                container).
            add(VisorButton(addRowAct), "left, w pref!").
            add(VisorMigLayoutHelper(new JPanel, "ins 0", "[][]10[][]push[]5[]10[]10[]").
                add(VisorStyledLabel("Hosts:")).
                add(hostCntLb).
                add(VisorStyledLabel("Nodes:")).
                add(nodeCntLb).
                add(VisorButton(rmRowAct)).
                add(VisorButton(clearAct)).
                add(VisorButton(tbl.copyRowsAction)).
                add(VisorButton(tbl.exportAction)).
                container).
            // Table in scroll panel.
            add(new JideScrollPane(tbl)).
            add(VisorMigLayoutHelper(new JPanel).
                setBorder(titledBorder("Common Start Parameters")).
                add(restartCheckBox).
                add(maxConnsSpin.nameLabel, "gapleft 20").
                add(maxConnsSpin).
                add(timeoutSpin.nameLabel, "gapleft 20").
                add(timeoutSpin).
                add(VisorStyledLabel("sec")).
                container)

        // Bottom with control buttons.
        helper.add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]10[]10[]10[]").
            add(VisorButton(startAct)).
            add(VisorButton(resetAct)).
            add(VisorButton(saveSpecAct)).
            add(VisorButton(closeAct)).
            container, "center, w pref!")
    }

    /**
     * The same size is used as preferred and minimum size, so the dialog opens at 940x636 and can
     * only grow when resized.
     */
    val dim = new Dimension(940, 636)

    setPreferredSize(dim)
    setMinimumSize(dim)
    setDefaultAction(startAct)
    setEscAction(closeAct)
    setResizable(true)

    /**
     * Saves every field except the password, along with the restart flag and spinners, to user
     * history before closing; the table rows are not saved.
     */
    override def close() {
        VisorUserHistory.setStartNodesSpecPath(specTf.getText.trim)
        VisorUserHistory.setStartNodesPort(portSpin.getValue.asInstanceOf[Int])
        VisorUserHistory.setStartNodesHostName(hostTf.getText.trim)
        VisorUserHistory.setStartNodesUserName(unameTf.getText.trim)
        VisorUserHistory.setStartNodesPrivateKeyPath(priKeyTf.getText.trim)
        VisorUserHistory.setStartNodesNodesCount(numNodesSpin.getValue.asInstanceOf[Int])
        VisorUserHistory.setStartNodesHomePath(homePathTf.getText.trim)
        VisorUserHistory.setStartNodesConfigPath(configTf.getText.trim)
        VisorUserHistory.setStartNodesScriptPath(scriptPathTf.getText.trim)
        VisorUserHistory.setStartNodesRestart(restartCheckBox.isSelected)
        VisorUserHistory.setStartNodesMaxConnections(maxConnsSpin.getValue.asInstanceOf[Int])
        VisorUserHistory.setStartNodesConnectionTimeout(timeoutSpin.getValue.asInstanceOf[Int])

        // Called after all history values are stored, so the next dialog opened reads the updated
        // values.
        super.close()
    }
}

object VisorStartNodesDialog {
    private final val FAILED_PREFIX = "Start failed"

    /**
     * Shows dialog.
     *
     * @param win Parent window.
     */
    def open(win: Window) {
        // Each call builds a new dialog, so the table always starts empty and fields start from
        // user history.
        new VisorStartNodesDialog(win).centerShow()
    }
}
