package org.renvano.visor.gui.model.nodeconfig

/**
 * Email and SMTP related configuration properties.
 */
trait VisorNodeEmailConfig extends Serializable {
    /** SMTP host. */
    def smtpHost: String

    /** SMTP port. */
    def smtpPort: Int

    /** SMTP username. */
    def smtpUsername: String

    /** Administration emails. */
    def adminEmails: Array[String]

    /** From email. */
    def smtpFromEmail: String

    /** Flag indicating whether or not SSL is used. */
    def smtpSsl: Boolean

    /** Flag indicating whether or not STARTTLS encryption is used. */
    def smtpStartTls: Boolean
}
