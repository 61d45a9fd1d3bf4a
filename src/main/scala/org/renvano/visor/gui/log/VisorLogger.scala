package org.renvano.visor.gui.log

import org.renvano.visor.gui.model.VisorGuiModel
import java.util.UUID
import xml.Elem
import org.renvano.visor.gui.model.data.VisorEventKind._
import javax.swing.Action
import org.renvano.grid.logger.GridLogger
import org.renvano.grid.util.scala.impl
import org.jetbrains.annotations.Nullable
import org.renvano.visor.utils.VisorDebug

/**
 * GUI log.
 */
object VisorLogger extends GridLogger {
    /**
     * msg must be non-null. An Elem gives only its text content, and anything else goes through
     * toString.
     */
    private def htmlToPlainText(msg: AnyRef) = {
        assert(msg != null)

        val m = msg match {
            case e: Elem =>
                e.text.replaceAll("[\\n\\s]+", " ")

            case _ =>
                msg.toString.replace("<html>", "").replace("</html>", "").
                    replace("<span>", "").replace("</span>", "").
                    replace("<br>", " ").replace("<br/>", " ").
                    replace("<b>", "").replace("</b>", "").
                    replace("<u>", "").replace("</u>", "").
                    replace("<ul>", "").replace("</ul>", "").
                    replace("<li>", "").replace("</li>", "").
                    replace("&ndash;", "-").replace("&nbsp;", " ")
        }

        // Collapses whitespace left by the tag replacements and trims the ends, e.g.
        // "<html><b>Node</b><br>left </html>" becomes "Node left". Tags outside the fixed list are
        // kept as text.
        m.replaceAll("[\\n\\s]+", " ").trim
    }

    /**
     * Add 'error' log entry; visor will be used as source.
     *
     * @param msg Error message.
     * @param e Optional exception.
     * @param evtNodeId Optional ID of node event belongs to.
     * @param evtMacs Optional MAC addresses of the host event's node residing on.
     * @param hyperlinks Optional map of hyperlinks for this error.
     * @param tip Optional tips & tricks.
     * @param links Hyperlinks, as hyperlinks.
     * @param popup Optional short form of the message, used as its tip when there is no tip.
     */
    def omg(
        msg: AnyRef,
        @Nullable e: Throwable = null,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: Seq[String] = Seq.empty,
        hyperlinks: Map[String, Action] = Map.empty,
        @Nullable tip: String = null,
        isVisor: Boolean = true,
        links: Map[String, Action] = Map.empty,
        @Nullable popup: String = null) {
        // The stack trace goes to the debug output as well as into the event, which keeps only the
        // plain-text message.
        if (e != null) {
            VisorDebug.printStackTrace(e)
        }

        VisorGuiModel.cindy.addEvent(ERR, htmlToPlainText(msg), details(tip, popup), hyperlinks ++ links, e,
            evtNodeId, evtMacs, isVisor)
    }

    /**
     * Add 'warning' log entry; visor will be used as source.
     *
     * @param msg Warning message.
     * @param e Optional exception.
     * @param evtNodeId Optional ID of node event belongs to.
     * @param evtMacs Optional MAC addresses of the host event's node residing on.
     * @param hyperlinks Optional map of hyperlinks for this warning.
     * @param tip Optional tips & tricks.
     */
    def wtf(
        msg: AnyRef,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: Seq[String] = Seq.empty,
        hyperlinks: Map[String, Action] = Map.empty,
        @Nullable tip: String = null,
        @Nullable e: Throwable = null,
        isVisor: Boolean = true) {
        VisorGuiModel.cindy.addEvent(WRN, htmlToPlainText(msg), tip, hyperlinks, e, evtNodeId, evtMacs, isVisor)
    }

    /**
     * Add 'info' log entry; visor will be used as source.
     *
     * @param msg Information message.
     * @param evtNodeId Optional ID of node event belongs to.
     * @param evtMacs Optional MAC addresses of the host event's node residing on.
     * @param hyperlinks Optional map of hyperlinks for this information message.
     * @param tip Optional tips & tricks.
     * @param links Hyperlinks, as hyperlinks.
     * @param shortMsg Optional short form of the message, used as its tip when there is no tip.
     * @param html Optional HTML form of the message, used as its tip when there is no tip.
     */
    def fyi(
        msg: AnyRef,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: Seq[String] = Seq.empty,
        hyperlinks: Map[String, Action] = Map.empty,
        @Nullable tip: String = null,
        isVisor: Boolean = true,
        links: Map[String, Action] = Map.empty,
        @Nullable shortMsg: String = null,
        @Nullable html: String = null) {
        // Info entries never carry an exception.
        VisorGuiModel.cindy.addEvent(INF, htmlToPlainText(msg), details(tip, if (html != null) html else shortMsg),
            hyperlinks ++ links, null, evtNodeId, evtMacs, isVisor)
    }

    /**
     * Details of an event: the given tip, else the other form of the message (HTML, short or pop-up
     * form), which the event log shows as the message's tool tip.
     *
     * @param tip Tip.
     * @param other Other form of the message.
     * @return Details, `null` if there are none.
     */
    private def details(@Nullable tip: String, @Nullable other: String): String = if (tip != null) tip else other

    /**
     * Clears log on Visor UI console.
     */
    def clear() {
        VisorGuiModel.cindy.clearEvents()
    }

    @impl def error(msg: String, e: Throwable) {
        omg(msg, e)
    }

    @impl def error(msg: String) {
        omg(msg)
    }

    @impl def warning(msg: String, e: Throwable) {
        // wtf takes e after evtNodeId, evtMacs, hyperlinks and tip, so the exception must be
        // passed by name; passed by position it would land on evtNodeId.
        wtf(msg, e = e)
    }

    @impl def warning(msg: String) {
        wtf(msg)
    }

    /**
     * Debug and trace messages are logged as info entries, so nothing marks them apart in the
     * console.
     */
    @impl def debug(msg: String) {
        fyi(msg)
    }

    @impl def trace(msg: String) {
        fyi(msg)
    }

    @impl def info(msg: String) {
        fyi(msg)
    }

    /**
     * Every category shares this single logger and its one event log.
     */
    @impl def getLogger(ctgr: Any): GridLogger = this

    /**
     * These checks always pass, so callers never skip building a message.
     */
    @impl def isDebugEnabled(): Boolean = true

    @impl def isTraceEnabled(): Boolean = true

    @impl def isInfoEnabled(): Boolean = true

    @impl def isQuiet(): Boolean = false
}
