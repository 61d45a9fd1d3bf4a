package org.renvano.visor.gui.log

import java.awt.Window
import java.awt.event.ActionEvent
import org.renvano.visor.gui.model.data.VisorEvent
import org.apache.commons.lang.exception.ExceptionUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorDialogBanner, VisorDialog}
import javax.swing._
import scala.xml._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme._
import java.text.SimpleDateFormat
import java.util.Locale
import org.renvano.visor.gui.common.VisorValueLabel

private final class VisorLogDetailsDialog(win: Window, acts: Seq[VisorAction]) extends VisorDialog(win) {
    /** Currently 'shown' event. */
    private[this] var evt: VisorEvent = null

    private val SHORT_FMT = new SimpleDateFormat("MMM dd, HH:mm:ss", Locale.US);

    closeAct.setTooltip(xmlElementToString(<html><b>Closes</b> Event Details Dialog</html>))

    private[this] val cpAct = VisorAction(
        "Copy",
        xmlElementToString(<html><b>Copy</b> Error Stack Trace To Clipboard</html>),
        "clipboard_add",
        hideActionText = true,
        body = (e: ActionEvent) => copyToClipboard(ExceptionUtils.getFullStackTrace(evt.exception))
    )

    private[this] val showAct = VisorAction(
        "Show",
        xmlElementToString(<html><b>Show</b> Exception Message And Stack Trace</html>),
        "text",
        hideActionText = true,
        body = (e: ActionEvent) => VisorLogExceptionDialog.openFor(evt.exception, this)
    )

    val banner = new VisorDialogBanner("history", "Event Details", "")

    private[this] val tsLb = VisorValueLabel("Timestamp:", "", SwingConstants.LEFT)
    private[this] val idLb = VisorValueLabel("Local ID:", "", SwingConstants.LEFT)
    private[this] val msgLb = VisorValueLabel("Message:", "", SwingConstants.LEFT)
    private[this] val evtKindLb = VisorValueLabel("Event Kind:", "", SwingConstants.LEFT)
    private[this] val srcIDLb = VisorValueLabel("Source Node ID:", "", SwingConstants.LEFT)
    private[this] val intTypeIdLb = VisorValueLabel("Internal Type ID:", "", SwingConstants.LEFT)
    private[this] val intGuidLb = VisorValueLabel("Internal GUID:", "", SwingConstants.LEFT)
    private[this] val intNameLb = VisorValueLabel("Internal Name:", "", SwingConstants.LEFT)
    private[this] val errLb = VisorValueLabel("Error:", "", SwingConstants.LEFT)
    private[this] val errMsgLb = VisorValueLabel("Error Message:", "", SwingConstants.LEFT)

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
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[fill,grow]5[]").add(errLb, "wmax 358")
            .add(VisorButton(cpAct))
            .container,
        "wmax 400")
        .add(errMsgLb.nameLabel)
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[fill,grow]5[]").add(errMsgLb, "wmax 358")
            .add(VisorButton(showAct))
            .container,
        "wmax 400")
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "")
            .addAll(acts.map(VisorButton(_)))
            .add(VisorButton(closeAct))
            .container,
        "gapy 10, spanx, center")

    setDefaultAction(closeAct)
    setEscAction(closeAct)
    setResizable(false)

    /**
     * @param lb Value label.
     * @param value Value to set.
     * @param tip Optional tooltip. If `None` - label's text will be used as a tooltip.
     */
    private[this] def setValue(lb: VisorValueLabel, value: String, tip: Option[String] = None) = {
        lb.setFlattenStyledText(VisorLogFormatter.styledText(value))
        lb.setToolTipText(VisorLogFormatter.htmlToolTip(lb.name, tip.getOrElse(lb.getText)))

        lb.setFixedSize(400, VALUE_LABEL_HEIGHT)
    }

    /**
     * Sets event to show details for.
     *
     * @param evt Event.
     */
    def setEvent(evt: VisorEvent) {
        this.evt = evt

        val tstamp = SHORT_FMT.format(evt.timestamp)
        val id = evt.id.toString
        val msg = evt.message
        val tip = Option(evt.tip)
        val kind = evt.kind
        val origNid =
            if (evt.isVisor)
                evt.displayNodeId
            else
                VisorLogFormatter.styled(evt.displayNodeId, "NID")
        val origNidTip = Option(evt.displayNodeId + (if (evt.isVisor && evt.nodeId != null) " " + evt.nodeId.toString.toUpperCase else ""))

        val (intType, intGuid, intName) =
            if (evt.source == null)
                ("n/a", "n/a", "n/a")
            else
                (evt.source.typeId.toString, evt.source.id.toString.toUpperCase, evt.source.name)

        banner.updateLine2("Local Event ID: {" + id +":b}")

        // Update labels' values.
        setValue(tsLb, tstamp)
        setValue(idLb, id)
        setValue(msgLb, msg, tip)
        setValue(evtKindLb, EVENT_KIND_NAMES(kind))
        setValue(srcIDLb, origNid, origNidTip)

        evtKindLb.setBorder(EVENT_KIND_FRAME_BORDERS(kind))

        setValue(intTypeIdLb, intType)
        setValue(intGuidLb, intGuid)
        setValue(intNameLb, intName)

        // Setup error labels.
        val ex = evt.exception
        val hasEx = ex != null

        if (hasEx) {
            val msg = coalesce(ex.getMessage, "n/a")

            setValue(errLb, ex.getClass.getName)
            setValue(errMsgLb, msg, Some(Utility.escape(msg)))
        }
        else {
            setValue(errLb, "n/a")
            setValue(errMsgLb, "n/a")
        }

        cpAct.setEnabled(hasEx)
        showAct.setEnabled(hasEx)
    }
}
