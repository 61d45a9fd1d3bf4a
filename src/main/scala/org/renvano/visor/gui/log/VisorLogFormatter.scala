package org.renvano.visor.gui.log

import org.renvano.grid.GridUuid
import java.util.UUID
import collection.mutable.ArrayBuffer
import java.io.File
import org.renvano.visor.gui.VisorGuiUtils
import VisorGuiUtils._

/**
 * Formats IDs, addresses and file paths in log text and renders them as styled text or HTML tool tips.
 */
object VisorLogFormatter {
    /** Style and tip separator. */
    final private[this] val SEP = "#"

    /** Style and tip separator. */
    final private[this] val SEP_R = "##"

    /**
     * Makes node ID-formatted string.
     *
     * @param nid Node ID query string.
     */
    def nodeId(nid: String): String = {
        "^^NID=" + nid + "^^"
    }

    /**
     * Makes task ID-formatted string.
     *
     * @param tid Task name or its portion.
     */
    def taskId(tid: String): String = {
        "^^TID=" + tid + "^^"
    }

    /**
     * Makes host IP-formatted string.
     *
     * @param hid Host IP or its portion.
     */
    def hostIp(hid: String): String = {
        "^^HID=" + hid + "^^"
    }

    /**
     * Makes IP address-formatted string.
     *
     * @param ipa IP address or its portion.
     */
    def addressIp(ipa: String): String = {
        "^^IPA=" + ipa + "^^"
    }

    /**
     * Makes cache ID-formatted string.
     *
     * @param cid Cache name or its portion.
     */
    def cacheId(cid: String): String = {
        "^^CID=" + cid + "^^"
    }

    /**
     * Makes job ID-formatted string.
     *
     * @param jid Job ID query string.
     */
    def jobId(jid: String): String = {
        "^^JID=" + jid + "^^"
    }

    /**
     * Makes session ID-formatted string.
     *
     * @param sid Session ID query string.
     */
    def sessionId(sid: String): String = {
        "^^SID=" + sid + "^^"
    }

    /**
     * Makes data streamer ID-formatted string.
     *
     * @param sid Streamer ID query string.
     */
    def streamerId(sid: String): String = {
        "^^DID=" + sid + "^^"
    }

    /**
     * Makes license ID-formatted string.
     *
     * @param lid License ID query string.
     */
    def licenseId(lid: String): String = {
        "^^LID=" + lid + "^^"
    }

    /**
     * Makes file path-formatted string. File must exist.
     *
     * @param f File.
     */
    def file(f: File): String = {
        // A directory or missing path fails this assertion; the absolute path is stored so the
        // tool tip can show it in full.
        assert(f.isFile)

        "^^FIL=" + f.getAbsolutePath + "^^"
    }

    /**
     * Makes node ID-formatted string.
     *
     * @param nid Node ID.
     */
    def nodeId(nid: UUID): String = {
        // The UUID is formatted with toString; styledText later shortens it to eight characters.
        nodeId(nid.toString)
    }

    /**
     * Makes job ID-formatted string.
     *
     * @param jid Job ID.
     */
    def jobId(jid: GridUuid): String = {
        jobId(jid.toString)
    }

    /**
     * Makes session ID-formatted string.
     *
     * @param sid Session ID.
     */
    def sessionId(sid: GridUuid): String = {
        sessionId(sid.toString)
    }

    /**
     * Makes license ID-formatted string.
     *
     * @param lid License ID.
     */
    def licenseId(lid: UUID): String = {
        licenseId(lid.toString)
    }

    /**
     * Parses log entry.
     *
     * @param str String to parse.
     */
    def styledText(str: String) = {
        // Splitting on "^^" yields plain text and tagged pieces such as "TID=MyTask": the tag is
        // the first three characters and the value starts at index 4, after the '='.
        val arr = str.split("\\^\\^")

        val buf = new ArrayBuffer[String](arr.size)

        for (s <- arr)
            // Pieces shorter than four characters cannot hold a tag plus '=', so they pass through
            // unchanged.
            if (s.length < 4)
                buf += s
            else {
                s.take(3) match {
                    // Only the first eight characters of the ID are shown, upper-cased:
                    // "NID=6f1c2b3a-..." gives "6F1C2B3A". A value shorter than eight characters
                    // is shown whole.
                    case "NID" ⇒ buf += styled(s.substring(4).take(8).toUpperCase, "NID")
                    case "TID" ⇒ buf += styled(s.substring(4), "TID")
                    case "HID" ⇒ buf += styled(s.substring(4), "HIP")
                    case "IPA" ⇒ buf += styled(s.substring(4), "IP")
                    case "CID" ⇒ buf += styled(s.substring(4), "CID")
                    case "JID" ⇒ buf += styled(s.substring(4).take(8).toUpperCase, "JID")
                    case "SID" ⇒ buf += styled(s.substring(4).take(8).toUpperCase, "SID")
                    case "DID" ⇒ buf += styled(s.substring(4), "DID")
                    case "LID" ⇒ buf += styled(s.substring(4), "LID")
                    // Only the part after the last '/' or '\\' is shown, so "/var/log/a.log"
                    // renders as "a.log".
                    case "FIL" ⇒ buf += styled(shortFileName(s.substring(5)), "FILE")
                    case _ ⇒ buf += s
                }
            }

        // Pieces are joined with no separator, so the "^^" markers drop out of the result.
        buf.mkString("")
    }

    /**
     * Styles|tips text.
     *
     * @param s Text to style.
     * @param tip Text to tip.
     */
    private[log] def styled(s: String, tip: String) = {
        "{" + s + ":b} {" + tip + ":sb}"
    }

    /**
     * Makes HTML text with bold value after its tip.
     *
     * @param s Text to make bold.
     * @param tip Tip text.
     */
    private def html(s: String, tip: String) = {
        tip + "=<b>" + s + "</b>"
    }

    /**
     * Cuts directories off the file path.
     *
     * @param f File path.
     */
    private def shortFileName(f: String) = f.substring(math.max(f.lastIndexOf('/'), f.lastIndexOf('\\')) + 1)

    /**
     * Converts formatted text to HTML tool tip.
     *
     * @param pre Text prefix.
     * @param str Text to convert.
     */
    def htmlToolTip(pre: String, str: String) = {
        val arr = str.split("\\^\\^")

        val buf = new ArrayBuffer[String](arr.size)

        for (s <- arr)
            if (s.length < 4)
                buf += s
            else {
                s.take(3) match {
                    // Unlike styledText, the tool tip shows the whole ID, not just its first eight
                    // characters.
                    case "NID" ⇒ buf += html(s.substring(4).toUpperCase, "Node ID")
                    case "TID" ⇒ buf += html(s.substring(4), "Task ID")
                    case "HID" ⇒ buf += html(s.substring(4), "Host IP")
                    case "IPA" ⇒ buf += html(s.substring(4), "IP Address")
                    case "CID" ⇒ buf += html(s.substring(4), "Cache ID")
                    case "JID" ⇒ buf += html(s.substring(4).toUpperCase, "Job ID")
                    case "SID" ⇒ buf += html(s.substring(4).toUpperCase, "Session ID")
                    case "DID" ⇒ buf += html(s.substring(4), "Streamer ID")
                    case "LID" ⇒ buf += html(s.substring(4), "License ID")
                    // The tool tip keeps the full path rather than the short file name.
                    case "FIL" ⇒ buf += html(escapeStyledText(s.substring(4)), "File")
                    case _ ⇒ buf += s
                }
            }

        // Colons are removed from the prefix, so "Node:" becomes "<html><b>Node</b> " followed by
        // the arrow character and the converted text.
        buf.mkString("<html><b>" + pre.replace(":", "") + "</b> " + "\u27af" + " ", "", "</html>")
    }
}
