/*
 * Sends error, warning and information messages to `cindy.addEvent`, tagging each with the kind
 * OMG, WTF or FYI. Each message is first turned into a string and has a fixed set of HTML tags
 * removed. The tip, hyperlinks, node ID and `evtMacs` are passed on unchanged. Only `omg` passes an
 * exception on.
 */
package org.renvano.visor.gui.log

import org.renvano.visor.utils.VisorDebug._
import org.renvano.visor.gui.model.VisorEventKind._
import org.renvano.visor.gui.model.VisorGuiModel._

import org.jetbrains.annotations.Nullable
import javax.swing.Action
import java.util.UUID

/**
 * Visor events logger.
 */
object VisorLogger {
    /**
     * Logs error message and, in debug mode, prints stack trace of given error.
     *
     * @param msg Error to print.
     * @param e Optional exception.
     * @param evtNodeId Optional node ID for this event.
     * @param evtMacs Optional adapters macs for this event.
     * @param hyperlinks Optional actions to process events links.
     * @param tip Optional tool tip.
     */
    def omg(
        msg: AnyRef,
        @Nullable e: Throwable = null,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: IndexedSeq[String] = null,
        hyperlinks: Map[String, Action] = Map.empty,
        @Nullable tip: String = null) {
        // The stack trace prints only when an exception is given and DEBUG is set. The event is
        // recorded either way.
        if (e != null && DEBUG)
            e.printStackTrace()

        cindy.addEvent(OMG, escapeHtml(msg), tip, hyperlinks, e, evtNodeId, evtMacs)
    }

    /**
     * Strips HTML tags from message.
     */
    private def escapeHtml(msg: AnyRef) = {
        // A null message fails this assertion when assertions are on. Without assertions,
        // `msg.toString` below throws.
        assert(msg != null)

        // Only these exact lowercase tags are removed, so a tag with attributes or any other tag
        // stays in the text. Each `<br>` becomes a space so that lines don't run together. For
        // example, "<html><b>Node</b> left<br>grid</html>" becomes "Node left grid".
        msg.toString.
            replace("<html>", "").
            replace("</html>", "").
            replace("<span>", "").
            replace("</span>", "").
            replace("<br>", " ").
            replace("<b>", "").replace("</b>", "").
            replace("<u>", "").replace("</u>", "")
    }

    /**
     * Prints warning message.
     *
     * @param msg Warning message to print.
     * @param evtNodeId Optional node ID for this event.
     * @param evtMacs Optional adapters macs for this event.
     * @param hyperlinks Optional actions to process events links.
     * @param tip Optional tool tip.
     */
    def wtf(
        msg: AnyRef,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: IndexedSeq[String] = null,
        hyperlinks: Map[String, Action] = Map.empty,
        @Nullable tip: String = null) {
        // A warning never carries an exception.
        cindy.addEvent(WTF, escapeHtml(msg), tip, hyperlinks, null, evtNodeId, evtMacs)
    }

    /**
     * Prints information message.
     *
     * @param msg Information message to print.
     * @param evtNodeId Optional node ID for this event.
     * @param evtMacs Optional adapters macs for this event.
     * @param hyperlinks Optional actions to process events links.
     * @param tip Optional tool tip.
     */
    def fyi(
        msg: AnyRef,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: IndexedSeq[String] = null,
        hyperlinks: Map[String, Action] = Map.empty,
        @Nullable tip: String = null) {
        cindy.addEvent(FYI, escapeHtml(msg), tip, hyperlinks, null, evtNodeId, evtMacs)
    }
}
