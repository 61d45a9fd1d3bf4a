package org.renvano.visor.gui.log

import org.apache.commons.lang.exception.ExceptionUtils._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import java.awt.Window
import java.awt.event.ActionEvent
import java.text.SimpleDateFormat
import java.util.Locale
import org.renvano.visor.gui.model.data.VisorEvent
import org.renvano.visor.gui.common._

/**
 * Log details dialog.
 *
 * @param win Owner window.
 * @param acts Additional actions shown as buttons.
 */
private final class VisorLogDetailsDialog(win: Window, acts: Seq[VisorAction]) extends VisorDialog(win) {
    /** Current event. */
    private[this] var evt: VisorEvent = null

    private val SHORT_FMT = new SimpleDateFormat("MMM dd, HH:mm:ss", Locale.US)

    closeAct.setTooltip(<html><b>Closes</b> Event Details Dialog</html>)

    /** Copy action. */
    private[this] val cpAct = VisorAction(
        "Copy",
        <html><b>Copy</b> Error Stack Trace To Clipboard</html>,
        "clipboard_add",
        act = (e: ActionEvent) => {
            evt.exception.foreach(ex => copyToClipboard(getFullStackTrace(ex)))
        },
        enabled = true
    )

    /** Show action. */
    private[this] val showAct = VisorAction(
        "Show",
        <html><b>Show</b> Exception Message And Stack Trace</html>,
        "text",
        act = (e: ActionEvent) => {
            evt.exception.foreach(VisorLogExceptionDialog.openFor(_, this))
        },
        enabled = true
    )

    val banner = new VisorDialogBanner("history", "Event Details", "")

    private[this] val tsLb = VisorValueLabel("Timestamp:", "", 2)
    private[this] val idLb = VisorValueLabel("Local ID:", "", 2)
    private[this] val msgLb = VisorValueLabel("Message:", "", 2)
    private[this] val evtKindLb = VisorValueLabel("Event Kind:", "", 2)
    private[this] val srcIDLb = VisorValueLabel("Source Node ID:", "", 2)
    private[this] val intTypeIdLb = VisorValueLabel("Internal Type ID:", "", 2)
    private[this] val intGuidLb = VisorValueLabel("Internal GUID:", "", 2)
    private[this] val intNameLb = VisorValueLabel("Internal Name:", "", 2)
    private[this] val errLb = VisorValueLabel("Error:", "", 2)
    private[this] val errMsgLb = VisorValueLabel("Error Message:", "", 2)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[]10[fill,400]")
        .add(banner, "north")
        .add(tsLb.nameLabel)
        .add(tsLb)
        .add(idLb.nameLabel)
        .add(idLb)
        .add(msgLb.nameLabel)
        .add(msgLb)
        .add(evtKindLb.nameLabel)
        .add(evtKindLb)
        .add(srcIDLb.nameLabel)
        .add(srcIDLb)
        .addSeparator()
        .add(intTypeIdLb.nameLabel)
        .add(intTypeIdLb)
        .add(intGuidLb.nameLabel)
        .add(intGuidLb)
        .add(intNameLb.nameLabel)
        .add(intNameLb)
        .addSeparator()
        .add(errLb.nameLabel)
        .add(VisorMigLayoutHelper(new javax.swing.JPanel, "ins 0", "[fill,grow]5[]")
            .add(errLb, "wmax 358")
            .add(VisorButton(cpAct))
            .container, "wmax 400")
        .add(errMsgLb.nameLabel)
        .add(VisorMigLayoutHelper(new javax.swing.JPanel(), "ins 0", "[fill,grow]5[]")
            .add(errMsgLb, "wmax 358")
            .add(VisorButton(showAct))
            .container, "wmax 400")
        .add(VisorMigLayoutHelper(new javax.swing.JPanel, "ins 0", "")
            .addAll(acts.map(VisorButton(_)))
            .add(VisorButton(closeAct))
            .container, "gapy 10, spanx, center")

    setDefaultAction(closeAct)
    setEscAction(closeAct)
    setResizable(false)

    /**
     * Sets event to show details for.
     *
     * @param evt Event to show details for.
     */
    def setEvent(evt: VisorEvent) {
        this.evt = evt

        val tstamp = SHORT_FMT.format(evt.timestamp)
        val id = evt.id.toString
        val msg = evt.message
        val tip = evt.tip
        val kind = evt.kind
        val origNid = if (evt.isVisor) evt.displayNodeId
            else VisorLogFormatter.styled(evt.displayNodeId, "NID")
        val origNidTip = Some(if (evt.isVisor) evt.displayNodeId else fullUUID(evt.nodeId))
        val (intType, intGuid, intName) = evt.source match {
            case Some(e) => (e.typeId.toString, e.id.toString.toUpperCase, e.name)
            case None => ("n/a", "n/a", "n/a")
        }

        // Banner.
        banner.updateLine2(s"Local Event ID: {$id:b}")

        setValue(tsLb, tstamp)
        setValue(idLb, id)
        setValue(msgLb, msg, tip)
        setValue(evtKindLb, EVENT_KIND_NAMES(kind))
        setValue(srcIDLb, origNid, origNidTip)

        evtKindLb.setBorder(EVENT_KIND_FRAME_BORDERS(kind))

        setValue(intTypeIdLb, intType)
        setValue(intGuidLb, intGuid)
        setValue(intNameLb, intName)

        val hasEx = evt.exception match {
            case Some(ex) =>
                val msg = coalesce(ex.getMessage, "n/a")

                setValue(errLb, ex.getClass.getName)
                setValue(errMsgLb, msg, Some(scala.xml.Utility.escape(msg)))

                true
            case None =>
                setValue(errLb, "n/a")
                setValue(errMsgLb, "n/a")

                false
        }

        cpAct.setEnabled(hasEx)
        showAct.setEnabled(hasEx)
    }

    /**
     * Sets styled value and tooltip of a label; the tooltip falls back to the label's text.
     */
    private[this] def setValue(lb: VisorValueLabel, value: String, tip: Option[String] = None) {
        lb.setFlattenStyledText(VisorLogFormatter.styledText(value))
        lb.setToolTipText(VisorLogFormatter.htmlToolTip(lb.name, tip getOrElse lb.getText))
        lb.setFixedSize(400, 22)
    }
}
