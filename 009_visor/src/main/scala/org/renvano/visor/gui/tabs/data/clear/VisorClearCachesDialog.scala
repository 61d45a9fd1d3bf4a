/*
 * A modal dialog that clears the given caches on the given nodes and shows progress per row. The
 * constructor builds a table model from the node IDs and cache names and keeps the Succeeded and
 * Pending counters in step with model changes. It then starts the model: only when start() returns
 * true does it lay out the banner, counters, table actions and close button, otherwise it closes
 * itself. openFor creates the dialog and shows it centered only if it started.
 */
package org.renvano.visor.gui.tabs.data.clear

import java.awt.Window
import java.util.UUID
import javax.swing._
import javax.swing.event.{TableModelEvent, TableModelListener}
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common.{VisorButton, VisorDialog, VisorDialogBanner, VisorStyledLabel}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.grid.util.scala.impl

/**
 * Dialog to clear caches.
 */
private final class VisorClearCachesDialog(nids: Seq[UUID], cachesToClear: Seq[String], win: Window) extends VisorDialog(win) {
  assert(nids != null)
  assert(nids.nonEmpty)
  assert(cachesToClear != null)
  assert(cachesToClear.nonEmpty)

  closeAct.setTooltip("<html><b>Closes</b> Clear Caches Dialog</html>")

  private[this] val okLbl = VisorStyledLabel("")
  private[this] val errLbl = VisorStyledLabel("")

  private[this] val mdl = new VisorClearCachesTableModel(nids, cachesToClear, win)

  /**
   * Update labels.
   */
  private[this] def updateLabels() {
    okLbl.setNumberTitled("Succeeded:", mdl.okCount)

    errLbl.setNumberTitled("Pending:", mdl.pendingCount)
  }

  // Sets the counters once up front, because the listener below fires only on later model changes.
  updateLabels()

  // Registered before start() so that changes the model reports once clearing begins also update
  // the counters.
  mdl.addTableModelListener(new TableModelListener {
    @impl def tableChanged(e: TableModelEvent) {
      updateLabels()
    }
  })

  private[this] val tbl = new VisorTable(mdl, true)

  val started = mdl.start()

  // When the model fails to start, nothing is laid out and the dialog closes instead; openFor then
  // skips showing it.
  if (started) {
    tbl.setFocusable(false)
    tbl.setVisibleRowCount(5)
    tbl.addPopup()

    // Layout all components.
    val top = VisorMigLayoutHelper(this, "ins 10, wrap", "[fill, 700!]", "[][fill,grow]10[]")
      .add(new VisorDialogBanner("data_delete", "Clear Caches", "Cache Names: {" + cachesToClear.length + ":b}  Nodes: {" + nids.size + ":b}"), "north")

    // Six columns: the two counters on the left, a push gap, then the four table actions on the
    // right.
    val buttons = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]push[]5[]15[]5[]")
      .add(okLbl)
      .add(errLbl)
      .add(VisorButton(tbl.selectAllAction))
      .add(VisorButton(tbl.selectNoneAction))
      .add(VisorButton(tbl.copyRowsAction))
      .add(VisorButton(tbl.exportAction))
      .container

    top
      .add(buttons)
      .add(new JideScrollPane(tbl))
      .add(VisorButton(closeAct), "w pref!, center")

    setResizable(false)
    setDefaultAction(closeAct)
    setEscAction(closeAct)
  }
  else
    close()
}

/**
 * Companion object.
 */
object VisorClearCachesDialog {
  /**
   * Opens Clear Caches modal dialog.
   *
   * @param nids Caches node IDs.
   * @param cachesToClear Names of caches to clear.
   * @param win Window to position dialog by.
   */
  def openFor(nids: Seq[UUID], cachesToClear: Seq[String], win: Window) {
    val dialog = new VisorClearCachesDialog(nids, cachesToClear, win)

    if (dialog.started)
      dialog.centerShow()
  }
}
