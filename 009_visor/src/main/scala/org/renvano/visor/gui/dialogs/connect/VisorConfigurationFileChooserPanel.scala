package org.renvano.visor.gui.dialogs.connect

import org.renvano.grid.util.{GridConfigurationFinder, GridUtils ⇒ U}
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.common.{VisorAction, VisorActionValidateDocumentListener, VisorButton, VisorCheckBox,
    VisorOverlayBusyIcon, VisorStyledLabel, VisorTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.{VisorGuiUtils ⇒ GuiUtils}
import java.awt.event.{ActionEvent, ItemEvent, ItemListener}
import java.io.File
import java.util.concurrent.Executors
import javax.swing._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener, TableModelEvent, TableModelListener}
import scala.collection.JavaConversions._
import com.jidesoft.swing.JideScrollPane

/**
 * Predefined configuration file chooser panel.
 *
 * @param configAction Configure action.
 */
class VisorConfigurationFileChooserPanel(configAction: VisorAction) extends JPanel {
    private[this] val pathTf = new VisorTextField

    private[this] val browseAct = VisorAction(
        name = "Browse",
        tooltip = GuiUtils.xmlElementToString(<html><b>Choose</b> Configuration File</html>),
        icon = "folder_view",
        body = (_: ActionEvent) => {
            val fc = GuiUtils.fileChooser(
                "Choose Configuration File",
                JFileChooser.FILES_ONLY,
                Some(new File(U.getRenvaNoHome + File.separator + "config")),
                GuiUtils.XML_FILES_FILTER,
                Some("plug_new")
            )

            if (fc.showDialog(VisorConfigurationFileChooserPanel.this, "Choose") == JFileChooser.APPROVE_OPTION) {
                val p = fc.getSelectedFile.getAbsolutePath

                val home = U.getRenvaNoHome + File.separator

                pathTf.setText(if (p.startsWith(home)) p.substring(home.length) else p)
            }
        })

    /** Table model that represent data. */
    private[this] val mdl = new VisorConnectTableModel

    private[this] val cntLb = VisorStyledLabel("{0:b}")

    private[this] val cb = new VisorCheckBox("Show All Paths",
        GuiUtils.xmlElementToString(<html>
            Click To <b>Show/Hide</b> All Paths
            <p>
                <b>NOTE:</b> paths that have '?' in front of them <b>cannot be automatically</b> identified<br/>
                as valid RenvaNo configuration file
            </p>
        </html>),
        true)

    cb.setBorderPaintedFlat(true)
    cb.setFocusable(false)
    cb.setHorizontalTextPosition(SwingConstants.LEFT)

    private[this] def updateShowQuestionablePaths() {
        mdl.setShowQuestionablePaths(cb.isSelected)
    }

    updateShowQuestionablePaths()

    cb.addItemListener(new ItemListener() {
        override def itemStateChanged(e: ItemEvent) {
            updateShowQuestionablePaths()
        }
    })

    /** Path filter text field. */
    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Path Filter:",
        GuiUtils.xmlElementToString(<html>Dynamically <b>Filter</b> Table By Path Text</html>)
    )

    /** List of configuration files. */
    val tbl = new VisorTable(mdl)

    val ovrBusy = VisorOverlayBusyIcon(VisorConfigurationFileChooserPanel.this)

    /**
     * @return Path to a configuration file.
     */
    def path: String = pathTf.getText

    //
    // Initialization.
    //
    tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    pathTf.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(
        configAction,
        (txt: String) => txt.trim().length() > 0 && txt.toLowerCase().endsWith(".xml")
    ))

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        override def valueChanged(evt: ListSelectionEvent) {
            if (evt.getValueIsAdjusting)
                return

            if (tbl.getSelectedRow >= 0) {
                val sel = tbl.getValueAt(tbl.getSelectedRow, 1).toString

                val cfgPath = if (sel.startsWith("(?)"))
                    sel.substring("(?)".length + 1)
                else
                    sel

                pathTf.setText(cfgPath)
            }
        }
    })

    mdl.sortableTable = tbl

    // Update count label on model changes.
    mdl.addTableModelListener(new TableModelListener() {
        override def tableChanged(e: TableModelEvent) {
            cntLb.setStyledText("{" + mdl.getRowCount + ":b}")
        }
    })

    val pool = Executors.newSingleThreadExecutor()

    def loadCfgFiles() {
        ovrBusy.setBusy(true)

        pool.submit(GuiUtils.runnable {
            try {
                val cfgPaths = GridConfigurationFinder.getConfigFiles.map(t => t.getKey -> t.getValue).toList

                GuiUtils.eventQueue {
                    mdl.setCfgPaths(cfgPaths)

                    if (mdl.getRowCount > 0) {
                        val selIdx0 = mdl.findClearPathIndex(VisorPreferences.getConnectPath)

                        val selIdx = if (selIdx0 == -1) 0 else selIdx0

                        if (selIdx >= 0) {
                            tbl.changeSelection(selIdx, -1, false, false)
                            tbl.scrollRowToVisible(selIdx)
                        }
                    }
                }
            }
            catch {
                case e: Throwable ⇒ GuiUtils.eventQueue {
                    VisorMessageBox.omg(
                        VisorConfigurationFileChooserPanel.this,
                        "Visor failed to get list of configuration files",
                        e
                    )
                }
            }
            finally {
                GuiUtils.eventQueue {
                    ovrBusy.setBusy(false)
                }

                pool.shutdown()
            }
        })
    }

    // Layout.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow][]")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]0[]15[]15[][pref!]push[]5[]")
            .add(VisorStyledLabel("Available: "))
            .add(cntLb)
            .add(cb)
            .add(filterTf.nameLabel)
            .add(filterTf)
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container)
        .add(new JideScrollPane(tbl))
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[fill,grow]5[]")
            .add(VisorStyledLabel("Path:"), "wrap")
            .add(pathTf)
            .add(VisorButton(browseAct))
            .container)
}
