package org.renvano.visor.gui.log

import java.awt.Window
import java.awt.event.ActionEvent

import org.apache.commons.lang.exception.ExceptionUtils
import org.renvano.grid.GridEvent
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialogBanner, VisorDialog}
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.data.VisorEvent
import org.renvano.visor.gui.common.VisorValueLabel
import org.renvano.visor.gui.model.VisorGuiModel

import java.util.Locale
import java.text.SimpleDateFormat
import javax.swing.JPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Companion object.
 */
object VisorLogDetailsDialog extends Serializable {
    /**
     * Opens dialog.
     *
     * @param evt Log record.
     * @param win Parent window.
     */
    def openFor(evt: VisorEvent, win: Window) {
        val d = new VisorLogDetailsDialog(evt, win)

        d.pack()
        d.centerShow()
    }
}

/**
 * Details dialog implementation.
 *
 * @param evt Log record.
 * @param win Parent window.
 */
private final class VisorLogDetailsDialog(val evt: VisorEvent, win: Window) extends VisorDialog(win) {
    assert(evt != null)

    private val SHORT_FMT = new SimpleDateFormat("MMM dd, HH:mm:ss", Locale.US)

    closeAct().setTooltip(xmlElementToString(<html><b>Closes</b> Event Log Details Dialog</html>))

    private[this] val copyAct = VisorAction(
        "Copy",
        xmlElementToString(<html><b>Copy</b> Error Stack Trace To Clipboard</html>),
        "clipboard_add",
        enabled = true,
        code = (_: ActionEvent) => {
            copyToClipboard(ExceptionUtils.getFullStackTrace(evt.exception))
        }
    )

    private[this] val showAct = VisorAction(
        "Show",
        xmlElementToString(<html><b>Show</b> Error Stack Trace</html>),
        "text",
        enabled = true,
        code = (_: ActionEvent) => {
            VisorLogExceptionDialog.openFor(evt.exception, VisorLogDetailsDialog.this)
        }
    )

    val tstamp = SHORT_FMT.format(evt.timestamp)
    val id = evt.id.toString
    val msg = evt.message
    val tip = evt.tip
    val kind = evt.kind

    val origNid = {
        if (evt.nodeId == null)
            "n/a"
        else {
            val nid = evt.nodeId.toString

            val nodeId = VisorLogFormatter.nodeId(nid)

            if (VisorGuiModel.cindy.isVisorNode(evt.nodeId))
                "Visor " + nodeId
            else
                nodeId
        }
    }

    val origNidTip = {
        if (evt.nodeId == null)
            "n/a"
        else {
            val nid = evt.nodeId.toString

            val nodeId = VisorLogFormatter.nodeId(nid)

            if (VisorGuiModel.cindy.isVisorNode(evt.nodeId))
                "Visor " + nodeId
            else
                nodeId
        }
    }

    var intType = "n/a"
    var intGuid = "n/a"
    var intName = "n/a"

    if (evt.source != null) {
        val evt = this.evt.source.asInstanceOf[GridEvent]

        intType = evt.`type`.toString
        intGuid = evt.id.toString.toUpperCase
        intName = evt.name
    }

    private[this] val mlh = VisorMigLayoutHelper(this, "ins 10, wrap", "[]10[fill,400]")

    mlh.add(new VisorDialogBanner("history", "Event Details", "Local Event ID: {" + id + ":b}"), "north")

    /**
     * Creates label component with set tool tip.
     *
     * @param name Label name.
     * @param value Label value.
     * @param tip Optional tool tip.
     */
    private[this] def createLabel(name: String, value: String, tip: Option[String] = None): VisorValueLabel = {
        val lb = VisorValueLabel(name, "", gap = 2, htmlValue = VisorLogFormatter.styledText(value))

        lb.setToolTipText(VisorLogFormatter.htmlToolTip(name, tip.getOrElse(lb.getText)))
        lb.setFixedSize(400, 22)

        lb
    }

    /**
     * Adds log item into panel. Both `tip` and `border` are optional.
     *
     * @param name Log item name.
     * @param value Log item value.
     * @param tip Optional log item value tool tip.
     * @param border Optional log item value border.
     */
    private[this] def addLogItem(name: String, value: String, tip: Option[String] = None, border: Option[javax.swing.border.Border] = None) {
        val lb = createLabel(name, value, tip)

        border.foreach(lb.setBorder)

        mlh.add(lb.nameLabel)
        mlh.add(lb)
    }

    /**
     * Adds log item into panel.
     *
     * @param name Log item name.
     * @param value Log item value.
     * @param tip Log item value tool tip.
     */
    private[this] def addLogItem(name: String, value: String, tip: String) {
        addLogItem(name, value, Option(tip), None)
    }

    /**
     * Adds log item into panel.
     *
     * @param name Log item name.
     * @param value Log item value.
     * @param border Log item value border.
     */
    private[this] def addLogItem(name: String, value: String, border: javax.swing.border.Border) {
        addLogItem(name, value, None, Option(border))
    }

    // Add labels
    // ===============================================================

    addLogItem("Timestamp:", tstamp)
    addLogItem("Local ID:", id)
    addLogItem("Message:", msg, tip)
    addLogItem("Event Kind:", EVENT_KIND_NAMES(kind), EVENT_KIND_FRAME_BORDERS(kind))
    addLogItem("Source Node ID:", origNid, origNidTip)

    mlh.addSeparator()

    addLogItem("Int. Type ID:", intType)
    addLogItem("Int. GUID:", intGuid)
    addLogItem("Int. Name:", intName)

    // Add exception if it is provided.
    //-----------------------------------

    if (evt.exception != null) {
        val e = evt.exception

        mlh.addSeparator()

        def addPanelWithButton(lb: VisorValueLabel, act: VisorAction) {
            mlh.add(lb.nameLabel)

            val qual = VisorMigLayoutHelper(new JPanel(), "ins 0", "[fill,grow]5[]").add(lb, "wmax 358")

            val button = VisorButton(act)

            mlh.add(qual.add(button).container, "wmax 400")
        }

        addPanelWithButton(createLabel("Error:", e.getClass.getName), copyAct)
        addPanelWithButton(createLabel("Error Message:", coalesce(e.getMessage, "n/a")), showAct)
    }

    // Add close button.
    //-----------------------------------

    mlh.add(VisorButton(closeAct()), "gapy 10, spanx, center")

    // Set default action.
    setDefaultAction(closeAct())
    setEscAction(closeAct())

    // Explicitly disable resizing.
    setResizable(false)
}
