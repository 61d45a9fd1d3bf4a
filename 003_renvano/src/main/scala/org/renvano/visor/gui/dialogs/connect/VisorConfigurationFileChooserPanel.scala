package org.renvano.visor.gui.dialogs.connect

import java.awt.event.{ActionEvent, KeyEvent}
import java.io.File
import java.util.concurrent.Executors
import javax.swing.{JComponent, JFileChooser, JPanel, ListSelectionModel, SwingConstants}
import javax.swing.event.{TableModelEvent, TableModelListener, ListSelectionEvent, ListSelectionListener}
import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.GridConfigurationFinder
import org.renvano.grid.util.scala.impl
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.table.{VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import scala.collection.JavaConversions._

/**
 * Configuration file chooser panel.
 *
 * @param conAct Connect action.
 * @param defaultPath Default configuration path.
 */
class VisorConfigurationFileChooserPanel(
    private[this] val conAct: VisorAction,
    defaultPath: => String = VisorPreferences.getConnectPath
) extends VisorPanel {
    /** Configuration path text field. */
    private[this] val pathTf = new VisorTextField

    /**
     * Normalizes passed file path and sets it to the text field.
     *
     * @param fullPath File's absolute path.
     */
    private[this] def setPath(fullPath: String) {
        pathTf.setText(
            if (fullPath.startsWith(U.getRenvaNoHome + File.separator))
                fullPath.substring(U.getRenvaNoHome.length + File.separator.length)
            else
                fullPath
        )
    }

    /** Browse action. */
    private[this] val browseAct = VisorAction("Browse", xmlElementToString(
        <html><b>Choose</b> Configuration File</html>
    ), "folder_view", body = _ => {
        val fc = fileChooser("Choose Configuration File", JFileChooser.FILES_ONLY,
            Some(new File(U.getRenvaNoHome, "config")), XML_FILES_FILTER, Some("plug_new"))

        if (fc.showDialog(VisorConfigurationFileChooserPanel.this, "Choose") == JFileChooser.APPROVE_OPTION)
            // Single selection mode.
            setPath(fc.getSelectedFile.getAbsolutePath)
    })

    /** Table model. */
    private[this] val mdl = new VisorConnectTableModel

    /** Label to display number of table elements. */
    private[this] val cntLb = new VisorNumberLabel("Available Configuration Files:",
        "Number Of Found Configuration Files")

    /** Check box to show or hide questionable paths. */
    private[this] val showAllPathsCb = VisorCheckBox("Show All Paths", xmlElementToString(
        <html>
            Click To <b>Show/Hide</b> All Paths
            <p>
                <b>NOTE:</b> paths that have '?' in front of them <b>cannot be automatically</b> identified<br/>
                as valid RenvaNo configuration file
            </p>
        </html>
    ), true, (e: ActionEvent) => updateShowQuestionablePaths())

    showAllPathsCb.setBorderPaintedFlat(true)
    showAllPathsCb.setFocusable(false)
    showAllPathsCb.setHorizontalTextPosition(SwingConstants.LEFT)

    /**
     *  Updates table model with current value from "Show All Paths" checkbox.
     */
    private[this] def updateShowQuestionablePaths() {
        mdl.setShowQuestionablePaths(showAllPathsCb.isSelected)
    }

    // Set initial value.
    updateShowQuestionablePaths()

    /** Table. */
    private[this] val tbl = new VisorTable(mdl)

    tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    // Table communication logic.
    tbl.doubleClickOrEnter = () => {
        chooseSelected()

        conAct.execute(VisorConfigurationFileChooserPanel.this)
    }

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Path Filter:",
        xmlElementToString(<html>Dynamically <b>Filter</b> Table By Path Text</html>), newRowsOnTop = false)

    val ovrBusy = VisorOverlayBusyIcon[VisorConfigurationFileChooserPanel](this)

    tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    // Add document listener to validate values when they change.
    pathTf.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(conAct, txt =>
        txt.trim.length() > 0 && txt.toLowerCase.endsWith(".xml")
    ))

    // Add selection listener to put selected path into the text field.
    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting) chooseSelected()
        }
    })

    // Add table model listener.
    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            cntLb.setNumber(mdl.getRowCount)
        }
    })

    val pool = Executors.newSingleThreadExecutor()

    bind(getKeyStroke(KeyEvent.VK_UP), VisorAction(body = evt => {
        tbl.getActionMap.get("selectPreviousRow").actionPerformed(new ActionEvent(
            tbl, evt.getModifiers, evt.getActionCommand))
    }), this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)

    bind(getKeyStroke(KeyEvent.VK_DOWN), VisorAction(body = evt => {
        tbl.getActionMap.get("selectNextRow").actionPerformed(new ActionEvent(
            tbl, evt.getModifiers, evt.getActionCommand))
    }), this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)

    /**
     * Chooses selected table element and update configuration file text field.
     */
    protected def chooseSelected() {
        val row = tbl.getSelectedRow

        if (row >= 0) {
            val sel = tbl.getValueAt(tbl.getSelectedRow, 1).toString

            val cfgPath = if (sel.startsWith("(?)"))
                sel.substring("(?)".length + 1)
            else
                sel

            pathTf.setText(cfgPath)
        }
    }

    // Create layout for configuration text panel.
    VisorMigLayoutHelper.apply(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow][]")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][pref!]push[]5[]")
            .add(cntLb)
            .add(showAllPathsCb)
            .add(filterTf.nameLabel())
            .add(filterTf)
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction)).container()
        )
        .add(new JideScrollPane(tbl))
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[fill,grow]5[]")
            .add(VisorStyledLabel("Path:"), "wrap")
            .add(pathTf)
            .add(VisorButton(browseAct)).container()
        )

    /**
     * @return Currently selected file path.
     */
    def path = pathTf.getText

    /**
     * Loads configuration files.
     */
    def loadCfgFiles() {
        ovrBusy.setBusy(true)

        // Process asynchronously.
        pool.submit(runnable(() => {
            try {
                val cfgPaths = GridConfigurationFinder.getConfigFiles.
                    map(t => t.getKey -> t.getValue).toList

                eventQueue(() => {
                    mdl.setCfgPaths(cfgPaths)

                    if (mdl.getRowCount > 0) {
                        val selIdx0 = mdl.findPathIndex(defaultPath)

                        val selIdx = if (selIdx0 == -1) 0 else selIdx0

                        if (selIdx0 >= 0) {
                            // Scroll to and highlight selected index.
                            tbl.changeSelection(selIdx, -1, false, false)
                            tbl.scrollRowToVisible(selIdx)
                        }
                        else
                            setPath(defaultPath)

                    }
                })
            }
            catch {
                case e: Throwable => eventQueue(() => VisorMessageBox.omg(
                    VisorConfigurationFileChooserPanel.this,
                    "Visor failed to get list of configuration files", e))
            }
            finally {
                eventQueue(() => ovrBusy.setBusy(false))

                pool.shutdown()
            }
        }))
    }
}
