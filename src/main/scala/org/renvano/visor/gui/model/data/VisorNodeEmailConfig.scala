package org.renvano.visor.gui.model.data

/**
 * Data transfer object for node E-mail configuration properties.
 */
trait VisorNodeEmailConfig extends Serializable  {
    /** SMTP host. */
    val smtpHost: String

    /** SMTP port. */
    val smtpPort: Int

    /** SMTP username. */
    val smtpUsername: String

    /** Administration email addresses. */
    val adminEmails: Array[String]

    /** From email address. */
    val smtpFromEmail: String

    /** Secure connection flag. */
    val smtpSsl: Boolean

    /** Use TLS flag. */
    val smtpStartTls: Boolean
}
