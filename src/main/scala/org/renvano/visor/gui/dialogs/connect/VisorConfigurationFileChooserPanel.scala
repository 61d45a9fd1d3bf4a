package org.renvano.visor.gui.dialogs.connect

import org.renvano.grid.util.GridConfigurationFinder
import org.renvano.grid.util.GridUtils._
import org.renvano.grid.util.lang.GridFunc
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox

import com.jidesoft.swing.JideScrollPane
import java.awt.event.{ActionEvent, ItemEvent, ItemListener}
import java.awt.event.KeyEvent._
import java.io.File
import javax.swing._
import javax.swing.event.{TableModelEvent, TableModelListener, ListSelectionEvent, DocumentEvent}

import scala.collection.JavaConversions._
import scala.xml.Elem

/**
 * Configuration file chooser panel.
 */
abstract class VisorConfigurationFileChooserPanel(
    conAct: VisorAction,
    enabledTip: Elem,
    disabledTip: Elem,
    lastUsedTip: Elem,
    dfltPath: String) extends VisorPanel {
    /** Selected configuration path. */
    def path: String = pathTf.getText

    assert(conAct != null)
    assert(enabledTip != null)
    assert(disabledTip != null)

    /** Current selected path. */
    private[this] val pathTf = new VisorTextField()

    /**
      * @param fullPath Absolute path for path text field.
      */
    private[this] def setPath(fullPath: String) {
        val path =
            if (fullPath.startsWith(getRenvaNoHome + File.separator))
                fullPath.substring(getRenvaNoHome.length + File.separator.length)
            else
                fullPath

        mdl.selectRow(path, -1)

        pathTf.setText(path)
    }

    /**
     * Choose file action.
     */
    private[this] val browseAct = VisorAction(
        name = "Browse",
        icon = "folder_view",
        tooltip = <html><b>Choose</b> Configuration File</html>,
        initialEnabled = false,
        body = _ => {
            val fc = fileChooser(
                "Choose Configuration File",
                JFileChooser.OPEN_DIALOG,
                Some(new File(getRenvaNoHome, "config")),
                XML_FILES_FILTER,
                Some("plug_new")
            )

            if (fc.showDialog(this, "Choose") == JFileChooser.APPROVE_OPTION)
                setPath(fc.getSelectedFile.getAbsolutePath)
        }
    )

    /**
     * Table model of found configuration files.
     */
    private[this] val mdl = new VisorConnectTableModel(lastUsedTip)

    private[this] val cntLb = VisorNumberLabel(
        "Available Configuration Files:",
        <html><b>Total Number</b> Of Found Configuration Files => %s</html>
    )

    /**
     * Applies check box state to table model.
     */
    private[this] def updateShowQuestionablePaths() {
        mdl.setShowQuestionablePaths(cb.isSelected)
    }

    /**
     * Show all paths check box.
     */
    private[this] val cb = VisorCheckBox(
        "Show All Paths",
        <html>
            Click To <b>Show/Hide</b> All Paths
            <p>
                <b>NOTE:</b> paths that have '?' in front of them <b>cannot be automatically</b> identified<br/>
                as valid RenvaNo configuration file
            </p>
        </html>,
        true
    )

    cb.setBorderPaintedFlat(true)
    cb.setFocusable(false)
    cb.setHorizontalTextPosition(SwingConstants.LEFT)
    cb.addItemListener(new ItemListener {
        @impl def itemStateChanged(e: ItemEvent) {
            updateShowQuestionablePaths()
        }
    })

    /** RenvaNo configuration files table. */
    private[this] val tbl = new VisorTable(mdl)

    tbl.singleSelection()
    tbl.setDoubleClickAndEnterActions(
        VisorAction(body = _ => {
            chooseSelected()

            // Connect action.
            conAct.execute(VisorConfigurationFileChooserPanel.this)
        })
    )

    /**
     * Open config file in editor window.
     */
    val cfgEditorAct = VisorAction(
        name = "Edit",
        icon = "code_colored",
        tooltip = <html><b>Opens</b> Editor Of Config File</html>,
        accl = getKeyStroke(VK_F4),
        body = _ => {
            val dlg = new VisorConfigEditorDialog(pathTf.getText)

            dlg.centerShow()

            if (dlg.status == JOptionPane.OK_OPTION)
                refreshData(Some(dlg.filePath()))
        }
    )

    updateShowQuestionablePaths()

    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Path Filter:",
        <html>Dynamically <b>Filter</b> Table By Path Text</html>,
        consumeEsc = false
    )

    /** Overlay panel to show when data loading. */
    val panelOverlay = VisorOverlayBusyIcon(this)

    /** Overlay panel to show when table has empty model. */
    private[this] val tblFilterOverlay = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Config Files", "Check Your Filter")

    // *===========================================*
    // * Bind form validation listeners.           *
    // *===========================================*

    pathTf.getDocument.addDocumentListener(new VisorDocumentListener {
        def check(e: DocumentEvent) {
            validateInput()
        }
    })

    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting)
            chooseSelected()
    })

    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            cntLb.setNumber(mdl.getRowCount)
        }
    })

    // *===========================================*
    // * Enable browsing in table by arrow up/down *
    // *===========================================*

    bind(getKeyStroke(VK_UP), VisorAction(body = e => {
            tbl.getActionMap.get("selectPreviousRow").actionPerformed(new ActionEvent(tbl, e.getModifiers, e.getActionCommand))
        }), VisorConfigurationFileChooserPanel.this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)

    bind(getKeyStroke(VK_DOWN), VisorAction(body = e => {
            tbl.getActionMap.get("selectNextRow").actionPerformed(new ActionEvent(tbl, e.getModifiers, e.getActionCommand))
        }), VisorConfigurationFileChooserPanel.this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)

    // Create panels.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow][]")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][pref!]push[]5[]")
                .add(cntLb)
                .add(cb)
                .add(filterTf.nameLabel)
                .add(filterTf)
                .add(VisorButton(tbl.copyRowsAction))
                .add(VisorButton(tbl.exportAction))
                .container
        )
        .add(tblFilterOverlay.layered)
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[fill,grow]5[]5[]")
                .add(VisorStyledLabel("Path:"), "wrap")
                .add(pathTf)
                .add(VisorButton(browseAct))
                .add(VisorButton(cfgEditorAct))
                .container
        )

    /**
     * !Override!
     *
     * Does implementation which refresh data.
     *
     * @param selectPath Optional path to select.
     */
    def refreshData(selectPath: Option[String] = None)

    /**
     * Loads configuration files into table.
     *
     * @param hist Last connections history.
     * @param selectPath Optional path to select.
     */
    def loadCfgFiles(hist: Map[String, Long], selectPath: Option[String] = None) {
        spawn {
            eventQueue {
                mdl.setOverlay(null)
                panelOverlay.setBusy(true)
            }

            try {
                val cfgPaths = GridConfigurationFinder.getConfigFiles.map(t => {
                    val prefix = t.getKey.startsWith("(?)")

                    val cfgPath = if (prefix) t.getKey.substring("(?)".length + 1) else t.getKey

                    VisorConfigPath(!prefix, cfgPath, t.getValue, hist.getOrElse(cfgPath, -1L))
                })

                eventQueue {
                    mdl.clear()
                    mdl.setCfgPaths(cfgPaths)

                    setPath(if (selectPath.isDefined) selectPath.get else dfltPath)
                }
            }
            catch {
                case e: Exception =>
                    eventQueue { VisorMessageBox.omg(this, "Visor failed to get list of configuration files", e) }
            }
            finally {
                eventQueue {
                    browseAct.setEnabled(true)

                    panelOverlay.setBusy(false)

                    mdl.setOverlay(tblFilterOverlay)

                    if (filterTf.isShowing)
                        filterTf.requestFocusInWindow
                }
            }
        }
    }

    /**
     * Saves history of selected connection to settings.
     *
     * @param hist Current history.
     * @param setHist History setter in concrete panel.
     * @param cfgConnect Last connected config path.
     */
    def saveHistory(hist: Map[String, Long], setHist: String => Unit, cfgConnect: String) {
        val updated =
            (hist.filterKeys(_ != cfgConnect).toSeq ++
                Seq(cfgConnect -> System.currentTimeMillis())).map(f => f._1 + "=" + f._2)

        setHist(updated.mkString("|"))
    }

    /**
     * Validates inputs.
     */
    def validateInput() {
        def nonEmpty(s: String) = !GridFunc.isEmpty(s) && !s.trim.isEmpty

        val canConnect = nonEmpty(path) && path.toLowerCase().endsWith(".xml") && resolveRenvaNoPath(path) != null

        conAct.setEnabledAndTip(canConnect, enabledTip, disabledTip)

        cfgEditorAct.setEnabledAndTip(
            canConnect,
            <span><b>Opens</b> File In XML Configuration Editor</span>,
            <span>Valid <b>Configuration File Path</b> Is <b>Required</b> To Open In Editor</span>
        )
    }

    /**
     * Use selected path in file chooser.
     */
    protected def chooseSelected() {
        val row = tbl.getSelectedRow

        if (row >= 0)
            pathTf.setText(tbl.getValueAt(tbl.getSelectedRow, 2).toString)
    }
}
