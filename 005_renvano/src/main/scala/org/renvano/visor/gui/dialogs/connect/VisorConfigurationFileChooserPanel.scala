package org.renvano.visor.gui.dialogs.connect

import org.renvano.grid.util.{GridConfigurationFinder, GridUtils => U}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.pref.VisorPreferences

import com.jidesoft.swing.JideScrollPane

import scala.collection.JavaConversions._
import javax.swing._
import javax.swing.event._
import java.awt.event.{ActionEvent, ItemEvent, ItemListener, KeyEvent}
import java.io.File
import java.util.concurrent.Executors

/**
 * Configuration file chooser panel.
 */
class VisorConfigurationFileChooserPanel(
    configAction: VisorAction,
    defaultPath: => String = VisorPreferences.getConnectPath
) extends VisorPanel {
    private[this] val pathTf = new VisorTextField

    private[this] val browseAct = VisorAction("Browse",
        <html><b>Choose</b> Configuration File</html>,
        "folder_view",
        f = _ => {
            val fc = fileChooser(
                "Choose Configuration File",
                JFileChooser.OPEN_DIALOG,
                Some(new File(U.getRenvaNoHome, "config")),
                XML_FILES_FILTER,
                Some("plug_new")
            )

            if (fc.showDialog(VisorConfigurationFileChooserPanel.this, "Choose") == JFileChooser.APPROVE_OPTION) {
                val fullPath = fc.getSelectedFile.getAbsolutePath

                pathTf.setText(
                    if (fullPath.startsWith(U.getRenvaNoHome + File.separator))
                        fullPath.substring(U.getRenvaNoHome.length + File.separator.length)
                    else
                        fullPath
                )
            }
        }
    )

    private[this] val mdl = new VisorConnectTableModel
    private[this] val cntLb = new VisorNumberLabel("Available Configuration Files:", "Number Of Found Configuration Files")

    private[this] val cb = new VisorCheckBox("Show All Paths", <html>
            Click To <b>Show/Hide</b> All Paths
            <p>
                <b>NOTE:</b> paths that have '?' in front of them <b>cannot be automatically</b> identified<br/>
                as valid RenvaNo configuration file
            </p>
        </html>, true)

    private[this] def updateShowQuestionablePaths() {
        mdl.setShowQuestionablePaths(cb.isSelected)
    }

    cb.setBorderPaintedFlat(true)
    cb.setFocusable(false)
    cb.setHorizontalTextPosition(SwingConstants.LEFT)

    updateShowQuestionablePaths()

    cb.addItemListener(new ItemListener {
        @impl def itemStateChanged(e: ItemEvent) {
            updateShowQuestionablePaths()
        }
    })

    val tbl = new VisorTable(mdl)

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Path Filter:",
        <html>Dynamically <b>Filter</b> Table By Path Text</html>, showLabel = false)

    val ovrBusy = VisorOverlayBusyIcon(this)

    tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)

    pathTf.getDocument.addDocumentListener(new VisorActionValidateDocumentListener(
        configAction, (t: String) => {
            t.trim.length > 0 && t.toLowerCase.endsWith(".xml")
        })
    )

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        @impl def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && tbl.getSelectedRow >= 0) {
                val sel = tbl.getValueAt(tbl.getSelectedRow, 1).toString

                val cfgPath =
                    if (sel.startsWith("(?)"))
                        sel.substring("(?)".length + 1)
                    else
                        sel

                pathTf.setText(cfgPath)
            }
        }
    })

    // Update some labels when table model changed.
    mdl.addTableModelListener(new TableModelListener {
        @impl def tableChanged(e: TableModelEvent) {
            cntLb.setNumber(mdl.getRowCount)
        }
    })

    val pool = Executors.newSingleThreadExecutor()

    // Make filter table use UP/DOWN keys.
    bind(getKeyStroke(KeyEvent.VK_UP), VisorAction(f = (e: ActionEvent) => {
        tbl.getActionMap.get("selectPreviousRow")
            .actionPerformed(new ActionEvent(tbl, e.getModifiers, e.getActionCommand))
    }), this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)

    bind(getKeyStroke(KeyEvent.VK_DOWN), VisorAction(f = (e: ActionEvent) => {
        tbl.getActionMap.get("selectNextRow")
            .actionPerformed(new ActionEvent(tbl, e.getModifiers, e.getActionCommand))
    }), this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)

    // Layout.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow][]")
        .add(
            VisorMigLayoutHelper(new JPanel(),
                "ins 0",
                "[]15[]15[][pref!]push[]5[]")
                    .add(cntLb)
                    .add(cb)
                    .add(filterTf.nameLabel)
                    .add(filterTf)
                    .add(VisorButton(tbl.copyRowsAction)) // Add default copy action.
                    .add(VisorButton(tbl.exportAction)) // Add default export action.
                    .container)
        // Add file table.
        .add(new JideScrollPane(tbl))
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[fill,grow]5[]")
                .add(VisorStyledLabel("Path:"), "wrap")
                .add(pathTf)
                .add(VisorButton(browseAct))
                .container)

    def path = pathTf.getText

    def loadCfgFiles() {
        ovrBusy.setBusy(true)

        pool.submit(runnable {
            try {
                val cfgPaths = GridConfigurationFinder.getConfigFiles.map(t => {
                    t.getKey -> t.getValue
                }).toList

                eventQueue {
                    mdl.setCfgPaths(cfgPaths)

                    if (mdl.getRowCount > 0) {
                        val selIdx0 = mdl.findPathIndex(defaultPath)
                        val selIdx = if (selIdx0 == -1) 0 /* Select first path by default. */ else selIdx0

                        if (selIdx >= 0) {
                            tbl.changeSelection(selIdx, -1, false, false)
                            tbl.scrollRowToVisible(selIdx)
                        }
                    }
                }
            }
            catch {
                case e: Throwable => {
                    eventQueue {
                        VisorMessageBox.omg(this, "Visor failed to get list of configuration files", e)
                    }
                }
            }
            finally {
                eventQueue {
                    ovrBusy.setBusy(false)
                }

                pool.shutdown()
            }
        })
    }
}
