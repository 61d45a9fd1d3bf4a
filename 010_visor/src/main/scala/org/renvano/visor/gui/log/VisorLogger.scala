package org.renvano.visor.gui.log

import org.renvano.visor.gui.model.VisorGuiModel
import org.jetbrains.annotations.Nullable
import java.util.UUID
import javax.swing.Action
import org.renvano.visor.gui.model.VisorEventKind._
import org.renvano.visor.utils.VisorDebug

/**
 * ===Adaptor for simplified logging.===
 */
object VisorLogger {
    /**
     * Escapes HTML.
     *
     * @param msg Message to escape.
     * @return Escaped string.
     */
    private def escapeHtml(msg: AnyRef): String =  {
        // msg must not be null; the assertion only catches this when assertions are enabled.
        assert(msg != null)

        // Only these exact lower-case tags are removed and any other markup stays, so "<br>"
        // becoming a space keeps the text on one line.
        msg.toString.replace("<html>", "").replace("</html>", "").replace("<br>", " ").replace("<b>", "").replace("</b>", "")
    }

    /**
     * ===Omg! Something really bad happened.===
     * <ul>
     *     <li>RenvaNo exception happened.</li>
     *     <li>Unable to connect to node.</li>
     *     <li>Unable to execute command on node.</li>
     *     <li>...</li>
     * </ul>
     * When this message is generated node ID and node MAC addresses should be provided
     * if information can be relevant to a specific topology node.
     *
     * @param msg Message.
     * @param e Optional exception happened.
     * @param evtNodeId Optional ID of node event relates to.
     * @param evtMacs Optional MAC addresses of node event relates to.
     * @param hyperlinks Optional bindings for hyper links.
     * @param tip Optional tip.
     */
    def omg(
        msg: AnyRef,
        @Nullable e: Throwable = null,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: IndexedSeq[String] = null,
        hyperlinks: Map[String, Action] = Map.empty,
        @Nullable tip: String = null) {
        // The stack trace is printed only in debug mode, but the exception is passed to the event
        // either way.
        if (e != null) {
            if (VisorDebug.DEBUG)
                e.printStackTrace()
        }

        // Only the message is stripped of markup; the tip goes to the event unchanged.
        VisorGuiModel.cindy.addEvent(OMG, escapeHtml(msg), tip, hyperlinks, e, evtNodeId, evtMacs)
    }

    /**
     * ===Something is wrong, may be critical, but GG can continue operate.===
     * <ul>
     *     <li>Node not responded and marked as unreachable.</li>
     *     <li>Unable to start node on remote host.</li>
     *     <li>...</li>
     * </ul>
     * When this message is generated node ID and node MAC addresses should be provided
     * if information can be relevant to a specific topology node.
     *
     * @param msg Message.
     * @param evtNodeId Optional ID of node event relates to.
     * @param evtMacs Optional MAC addresses of node event relates to.
     * @param hyperlinks Optional bindings for hyper links.
     * @param tip Optional tip.
     */
    def wtf(
        msg: AnyRef,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: IndexedSeq[String] = null,
        hyperlinks: Map[String, Action] = Map.empty,
        @Nullable tip: String = null) {
        // Warnings never carry an exception, so null is passed in its place.
        VisorGuiModel.cindy.addEvent(WTF, escapeHtml(msg), tip, hyperlinks, null, evtNodeId, evtMacs)
    }

    /**
     * ===Information message on Visor GUI activity.===
     * <ul>
     *     <li>Node started.</li>
     *     <li>Node stopped.</li>
     *     <li>...</li>
     * </ul>
     * When this message is generated node ID and node MAC addresses should be provided
     * if information can be relevant to a specific topology node.
     *
     * @param msg Message.
     * @param evtNodeId Optional ID of node event relates to.
     * @param evtMacs Optional MAC addresses of node event relates to.
     * @param hyperlinks Optional bindings for hyper links.
     * @param tip Optional tip.
     */
    def fyi(
        msg: AnyRef,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: IndexedSeq[String] = null,
        hyperlinks: Map[String, Action] = Map.empty,
        @Nullable tip: String = null) {
        VisorGuiModel.cindy.addEvent(FYI, escapeHtml(msg), tip, hyperlinks, null, evtNodeId, evtMacs)
    }
}
