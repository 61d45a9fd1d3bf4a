package org.renvano.visor.gui.log

import java.io.File
import java.util.UUID

import org.renvano.grid.lang.utils.GridUuid
import org.renvano.visor.gui.VisorGuiUtils

import scala.collection.mutable.ArrayBuffer

/**
 * Log tokenizer.
 */
object VisorLogFormatter {
    /** Separator object. */
    private[this] final val SEP: String = null
    
    /** Replacement object. */
    private[this] final val SEP_R: String = null
    
    /**
     * Processes node ID.
     *
     * @param nid Node ID.
     * @return Processed string.
     */
    def nodeId(nid: String): String = "^^NID=" + nid + "^^"

    /**
     * Processes task ID.
     *
     * @param tid Task ID.
     * @return Processed string.
     */
    def taskId(tid: String): String = "^^TID=" + tid + "^^"
    
    /**
     * Processes host IP.
     *
     * @param hid Host IP.
     * @return Processed string.
     */
    def hostIp(hid: String): String = "^^HID=" + hid + "^^"
    
    /**
     * Processes address IP.
     *
     * @param ipa Address IP.
     * @return Processed string.
     */
    def addressIp(ipa: String): String = "^^IPA=" + ipa + "^^"
    
    /**
     * Processes cache ID.
     *
     * @param cid Cache ID.
     * @return Processed string.
     */
    def cacheId(cid: String): String = "^^CID=" + cid + "^^"
    
    /**
     * Processes job ID.
     *
     * @param jid Job ID.
     * @return Processed string.
     */
    def jobId(jid: String): String = "^^JID=" + jid + "^^"
    
    /**
     * Processes session ID.
     *
     * @param sid Session ID.
     * @return Processed string.
     */
    def sessionId(sid: String): String = "^^SID=" + sid + "^^"
    
    /**
     * Processes license ID.
     *
     * @param lid License ID.
     * @return Processed string.
     */
    def licenseId(lid: String): String = "^^LID=" + lid + "^^"
    
    /**
     * Processes file.
     *
     * @param f File.
     * @return Processed file.
     */
    def file(f: File): String = {
        // Directories and missing paths fail this check only when assertions are enabled;
        // otherwise any path is tagged.
        assert(f.isFile)

        "^^FIL=" + f.getAbsolutePath + "^^"
    }
    
    /**
     * Processes node ID.
     *
     * @param nid Node ID.
     * @return Processed string.
     */
    def nodeId(nid: UUID): String = nodeId(nid.toString)

    /**
     * Processes job ID.
     *
     * @param jid Job ID.
     * @return Processed string.
     */
    def jobId(jid: GridUuid): String = jobId(jid.toString)
    
    /**
     * Processes session ID.
     *
     * @param sid Session ID.
     * @return Processed string.
     */
    def sessionId(sid: GridUuid): String = sessionId(sid.toString)
    
    /**
     * Processes license ID.
     *
     * @param lid License ID.
     * @return Processed string.
     */
    def licenseId(lid: UUID): String = licenseId(lid.toString)
    
    /**
     * Converts visor tokenized string to styled text.
     *
     * @param str Tokenize string.
     * @return Styled text.
     */
    def styledText(str: String): String = {
        // Caret is a regex anchor, so each one is escaped. "x ^^NID=ab^^ y" splits into "x ",
        // "NID=ab" and " y"; a value containing "^^" would be split apart.
        val arr = str.split("\\^\\^")

        val buf = new ArrayBuffer[String](arr.length)

        for (s <- arr)
            // A segment under four characters cannot hold a tag plus '=', so it is kept verbatim.
            if (s.length < 4)
                buf += s
            else
                // Tags are matched on the first three characters only, so plain text of four or
                // more characters starting with a tag name is also treated as a token.
                s.take(3) match {
                    // Shows only the first eight characters of the value, or the whole value when
                    // shorter; the same applies to JID and SID.
                    case "NID" => buf += styled(s.substring(4).take(8).toUpperCase, "NID")
                    case "TID" => buf += styled(s.substring(4), "TID")
                    case "HID" => buf += styled(s.substring(4), "HIP")
                    case "IPA" => buf += styled(s.substring(4), "IP")
                    case "CID" => buf += styled(s.substring(4), "CID")
                    case "JID" => buf += styled(s.substring(4).take(8).toUpperCase, "JID")
                    case "SID" => buf += styled(s.substring(4).take(8).toUpperCase, "SID")
                    case "LID" => buf += styled(s.substring(4), "LID")
                    case "FIL" => buf += styled(shortFileName(s.substring(5)), "FILE")
                    case _ => buf += s
            }

        buf.mkString("")
    }
    
    /**
     * Styles token.
     *
     * @param s Token string.
     * @param tip Token tip.
     * @return Styled string.
     */
    private def styled(s: String, tip: String): String = {
        "{" + s + ":b} {" + tip + ":sb}"
    }
    
    /**
     * Makes HTML.
     *
     * @param s Token string.
     * @param tip Token tip.
     * @return HTML.
     */
    private def html(s: String, tip: String): String = {
        tip + "=<b>" + s + "</b>"
    }
    
    /**
     * Gets short file name.
     *
     * @param f File name.
     * @return Short file name.
     */
    private def shortFileName(f: String): String = {
        // Handles both separator styles: "C:\logs\a.log" gives "a.log". With no separator, -1 + 1
        // = 0 keeps the whole string.
        f.substring(math.max(f.lastIndexOf('/'), f.lastIndexOf('\\')) + 1)
    }
    
    /**
     * Converts visor tokenized string to HTML.
     *
     * @param pre Text to be included at the beginning.
     * @param str Tokenize string.
     * @return HTML.
     */
    def htmlToolTip(pre: String, str: String): String = {
        val arr = str.split("\\^\\^")

        val buf = new ArrayBuffer[String](arr.length)

        for (s <- arr)
            if (s.length < 4)
                buf += s
            else
                s.take(3) match {
                    // Unlike the styled text, the full value is shown here, not only its first
                    // eight characters.
                    case "NID" => buf += html(s.substring(4).toUpperCase, "Node ID")
                    case "TID" => buf += html(s.substring(4), "Task ID")
                    case "HID" => buf += html(s.substring(4), "Host IP")
                    case "IPA" => buf += html(s.substring(4), "IP Address")
                    case "CID" => buf += html(s.substring(4), "Cache ID")
                    case "JID" => buf += html(s.substring(4).toUpperCase, "Job ID")
                    case "SID" => buf += html(s.substring(4).toUpperCase, "Session ID")
                    case "LID" => buf += html(s.substring(4), "License ID")
                    case "FIL" => buf += html(VisorGuiUtils.escapePath(s.substring(4)), "File")
                    case _ => buf += s
            }

        // The prefix and separator go before the first segment and the closing tag after the last,
        // with no separator between segments.
        buf.mkString("<html><b>" + pre + "</b> &#10159; ", "", "</html>")
    }
}
