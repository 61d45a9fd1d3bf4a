/*
 * Builds a non-resizable dialog that shows one event as labelled rows in a two-column grid, then
 * an optional error section, then a Close button. The constructor adds components in order, so the
 * order of its statements is the order of the rows on screen. The error section, with a button
 * that copies the full stack trace to the clipboard, appears only when the event carries an
 * exception. The companion object maps event kinds to display names and coloured borders, and its
 * openFor builds, packs and shows the dialog.
 */
package org.renvano.visor.gui.log

import java.awt.event.ActionEvent
import java.awt.{Color, Window}
import java.text.SimpleDateFormat
import java.util.Locale
import javax.swing.{BorderFactory, JPanel}
import javax.swing.border.Border

import org.apache.commons.lang.exception.ExceptionUtils._
import org.renvano.grid.GridEvent
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.borders.VisorShadowBorder
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.{VisorEvent, VisorGuiModel}
import org.renvano.visor.gui.model.VisorEventKind._
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Visor log details dialog.
 */
final private class VisorLogDetailsDialog(
    val evt: VisorEvent,
    win: Window
) extends VisorDialog(win) {
    // The constructor reads evt throughout, so a null event fails at once here rather than partway
    // through layout.
    assert(evt != null)

    /**
     * Produces text such as "Jan 05, 14:03:09"; Locale.US keeps month abbreviations in English
     * whatever the default locale.
     */
    private val SHORT_FMT = new SimpleDateFormat("MMM dd, HH:mm:ss", Locale.US)

    closeAct.setTooltip("<html><b>Closes</b> Event Log Details Dialog</html>")

    /** Copy action */
    private[this] val copyAct = VisorAction(
        name = "Copy",
        tooltip = "<html><b>Copy</b> Error Stack Trace To Clipboard</html>",
        icon = "clipboard_add",
        hideActionText = true,
        // Copies error stack trace to clipboard.
        body = (_: ActionEvent) => VisorGuiUtils.copyToClipboard(getFullStackTrace(evt.exception))
    )

    val tstamp: String = SHORT_FMT.format(evt.timestamp)
    val id = evt.id.toString
    val msg = evt.message
    val tip = evt.tip

    val kind = evt.kind

    /**
     * Shows "n/a" when the event has no node ID; otherwise shows the formatted ID, prefixed with
     * "Visor " when cindy is Visor-based and reports the node as a Visor node.
     */
    val origNid =
        if (evt.nodeId == null)
            "n/a"
        else {
            val nid = evt.nodeId

            val nidStr = VisorLogFormatter.nodeId(nid.toString)

            if (VisorGuiModel.cindy.isVisorBased && VisorGuiModel.cindy.isVisorNode(nid))
                "Visor " + nidStr
            else
                nidStr
        }

    /**
     * Computed the same way as origNid and passed as the tooltip of the source node row.
     */
    val origNidTip =
        if (evt.nodeId == null)
            "n/a"
        else {
            val nid = evt.nodeId

            val nidStr = VisorLogFormatter.nodeId(nid.toString)

            if (VisorGuiModel.cindy.isVisorBased && VisorGuiModel.cindy.isVisorNode(nid))
                "Visor " + nidStr
            else
                nidStr
        }

    /**
     * These stay "n/a" unless the event has a source.
     */
    var intType: String = "n/a"
    var intGuid: String = "n/a"
    var intName: String = "n/a"

    if (evt.source != null) {
        // Throws ClassCastException if the source is not a GridEvent.
        val ge = evt.source.asInstanceOf[GridEvent]

        intType = ge.`type`().toString
        intGuid = ge.id().toString.toUpperCase
        intName = ge.name()
    }

    /**
     * With "wrap" and two column specs, each pair of add calls fills one row: a name column, then
     * a value column filled at width 400.
     */
    private[this] val mlh = VisorMigLayoutHelper(this, "ins 10, wrap", "[]10[fill,400]")

    // Add dialog's banner.
    mlh.add(new VisorDialogBanner("history", "Event Details", "Local Event ID: {" + id + ":b}"), "north")

    /**
     * The tooltip falls back to the value when no tip is given, and is XML-escaped so that markup
     * characters in event text appear literally.
     */
    private[this] def createLabel(name: String, value: String, tip: Option[String] = None) =
        VisorValueLabel(
            name,
            VisorLogFormatter.htmlToolTip(name, scala.xml.Utility.escape(tip.getOrElse(value))),
            2,
            VisorLogFormatter.styledText(value))

    /**
     * Adds the name label, then the value label, so each call makes exactly one grid row.
     */
    private[this] def addLogItem(name: String, value: String, tip: Option[String] = None, border: Option[Border] = None,
        const: String = "wmax 400") {
        val lb = createLabel(name, value, tip)

        border.foreach(lb.setBorder(_))

        mlh.add(lb.nameLabel)
        mlh.add(lb, const)
    }

    /**
     * Option(null) is None, so a null tip falls back to the value.
     */
    private[this] def addLogItem(name: String, value: String, tip: String) {
        addLogItem(name, value, Option(tip))
    }

    private[this] def addLogItem(name: String, value: String, border: Border) {
        addLogItem(name, value, border = Option(border))
    }

    addLogItem("Timestamp:", tstamp)
    addLogItem("Local ID:", id)
    addLogItem("Message:", msg, tip)
    // Map lookup throws NoSuchElementException for any kind other than FYI, WTF or OMG.
    addLogItem("Event Kind:", VisorLogDetailsDialog.EVENT_KIND_NAMES(kind), VisorLogDetailsDialog.EVENT_KIND_BORDERS(kind))
    addLogItem("Source Node ID:", origNid, origNidTip)

    mlh.addSeparator()

    addLogItem("Int. Type ID:", intType)
    addLogItem("Int. GUID:", intGuid)
    addLogItem("Int. Name:", intName)

    if (evt.exception != null) {
        val e = evt.exception

        mlh.addSeparator()

        val lb = createLabel("Error:", e.getClass.getName)

        mlh.add(lb.nameLabel)
        // A nested panel puts the error class label (up to 358 wide) and the copy button in the
        // single value cell, capped at 400.
        mlh.add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[fill,grow]5[]").add(lb, "wmax 358").add(VisorButton(copyAct)).container, "wmax 400")

        // Uses "n/a" as the fallback when the exception has no message.
        addLogItem("Error Message:", VisorGuiUtils.coalesce(e.getMessage, "n/a"))
    }

    mlh.add(VisorButton(closeAct), "gapy 10, spanx, center")

    // Both the default action and Escape close the dialog.
    setDefaultAction(closeAct)
    setEscAction(closeAct)
    setResizable(false)
}

/**
 * Companion object.
 */
object VisorLogDetailsDialog extends Serializable {
    final private val EVENT_KIND_NAMES = Map(
        FYI -> "INFORMATION",
        WTF -> "WARNING",
        OMG -> "ERROR"
    )

    /**
     * This single instance is shared by all three kind borders.
     */
    final private val SHADOW_BORDER: Border = new VisorShadowBorder

    final private val EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 3, 0, 3)

    /**
     * Built during object initialisation, so SHADOW_BORDER and EMPTY_BORDER must be declared above
     * this map; otherwise createBorder would read them as null.
     */
    final private val EVENT_KIND_BORDERS = Map(
        FYI -> createBorder(EVENT_INFO_COLOR),
        WTF -> createBorder(EVENT_WARNING_COLOR),
        OMG -> createBorder(EVENT_ERROR_COLOR)
    )

    /**
     * Creates border for event log.
     *
     * @param c Color of the event kind marker.
     */
    private def createBorder(c: Color): Border = {
        // Layers, from outside in: the shadow, a 5-pixel left stripe in the kind colour, then 3
        // pixels of padding on the left and right.
        BorderFactory.createCompoundBorder(
            SHADOW_BORDER,
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 5, 0, 0, c),
                EMPTY_BORDER))
    }

    /**
     * Creates and shows details dialog.
     *
     * @param evt Event holder.
     * @param win Parent window.
     */
    def openFor(evt: VisorEvent, win: Window) {
        val d = new VisorLogDetailsDialog(evt, win)

        // Packing first gives the dialog its final size, which centerShow needs in order to centre
        // it.
        d.pack()
        d.centerShow()
    }
}
