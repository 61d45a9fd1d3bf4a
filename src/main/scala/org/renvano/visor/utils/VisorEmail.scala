/*
 * Sends one plain-text email through JavaMail. Transport settings come from the server, port and
 * SSL flag; the code then opens a session and connects a single transport with the account and
 * password. Each comma-separated recipient gets its own message over that same connection. The
 * transport is closed in a finally block, and a failure to close is logged rather than thrown.
 */
package org.renvano.visor.utils

import javax.mail._
import internet._
import java.util.Properties

import org.renvano.grid.util.lang.GridFunc._
import org.renvano.visor.gui.log.VisorLogger

/**
 * Collection of email utility functions.
 */
object VisorEmail {
    /**
     * Sends email.
     *
     * @param srv Server.
     * @param port Port.
     * @param acc Account.
     * @param pwd Password.
     * @param ssl `true` for SSL connection.
     * @param to Recipients.
     * @param sbj Email subject.
     * @param txt Email text.
     */
    def sendEmail(
        srv: String,
        port: Int,
        acc: String,
        pwd: String,
        ssl: Boolean,
        to: String,
        sbj: String,
        txt: String) {
        val props = new Properties()

        val portStr = port.toString

        props.setProperty("mail.smtps.host", srv)
        props.setProperty("mail.smtp.socketFactory.fallback", "false")
        props.setProperty("mail.smtp.port", portStr)
        props.setProperty("mail.smtp.socketFactory.port", portStr)
        props.setProperty("mail.smtps.quitwait", "false")
        props.setProperty("mail.smtp.connectiontimeout", "30000")
        props.setProperty("mail.smtp.timeout", "30000")
        props.setProperty("mail.smtp.writetimeout", "30000")

        // SSL forces the SSL socket factory with no plain-socket fallback; without SSL, the
        // fallback set earlier is switched to true.
        if (ssl) {
            props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory")
            props.setProperty("mail.smtp.socketFactory.fallback", "false")
        }
        else
            props.setProperty("mail.smtp.socketFactory.fallback", "true")

        // SMTP authentication is requested only when a password is given.
        if (!isEmpty(pwd))
            props.setProperty("mail.smtps.auth", "true")

        val ses = Session.getInstance(props)

        // Declared outside the try so the finally block can close it; it stays null if
        // getTransport throws.
        var t: Transport = null

        try {
            t = ses.getTransport(if (ssl) "smtps" else "smtp")

            t.connect(srv, port, acc, pwd)

            // "a@x, b@y" yields two separate messages, one per trimmed address, each listing only
            // that recipient.
            for (addr <- to.split(',').map(_.trim())) {
                val msg = new MimeMessage(ses)

                msg.setFrom(new InternetAddress(acc))
                msg.setRecipients(Message.RecipientType.TO, addr)
                msg.setSubject(sbj)
                msg.setText(txt, "utf-8")
                msg.setSentDate(new java.util.Date())

                t.sendMessage(msg, msg.getAllRecipients)
            }
        }
        finally {
            // A close failure is logged, not rethrown, so it cannot hide an exception raised while
            // sending.
            if (t != null)
                try
                    t.close()
                catch {
                    case e: MessagingException =>
                        VisorLogger.omg("Failed to close smtp transport.", e)
                }
        }
    }
}
