package org.renvano.visor.gui.dialogs.license

import java.util.Date

import org.renvano.visor.gui.VisorFormat
import org.jetbrains.annotations.Nullable

/**
 * ******************
 * VISOR LICENSE UTILS *
 * ******************
 */
object VisorLicenseUtils {
    /** No restriction. */
    final val NR = "No restriction"

    /**
     * @param a `Any` value to `String` conversion.
     * @param dflt Default value in case if `'a' == null`.
     * @return `String` representation of input parameter.
     */
    def safe(@Nullable a: Any, dflt: Any = ""): String = {
        // Checked up front because dflt.toString is the fallback when a is null, so a null default
        // would throw there instead.
        assert(dflt != null)

        if (a == null) dflt.toString else a.toString
    }

    /**
     * Create restriction string for number of months allowed.
     *
     * @param mt Months to convert.
     */
    def makeMonthField(mt: Int) = if (mt > 0) mt + " months" else NR

    /**
     * Create restriction string for number of months allowed.
     *
     * @param mt Months to convert.
     */
    def makeMonthField(mt: String): String =
        // Only the exact string "0" means no restriction; any other text, such as "00", gets "
        // months" appended.
        if (mt == "0") NR else mt + " months"

    /**
     * Create restriction string for number of minutes allowed.
     *
     * @param m Minutes to convert.
     */
    def makeMinuteField(m: Long): String =
        // Zero and negative minutes both mean no restriction.
        if (m > 0) org.apache.ignite.internal.util.IgniteUtils.formatMins(m) else NR

    /**
     * Create restriction string for number of minutes allowed.
     *
     * @param m Minutes to convert.
     */
    def makeMinuteField(m: String): String = {
        if (m == "0")
            NR
        else
            // Singular only for the exact text "1", e.g. "1 min" but "5 mins".
            m + (if (m == "1") " min" else " mins")
    }

    /**
     * Calculate grace/burst period left and make string with this information.
     *
     * @param gp Number of minutes left.
     */
    def makeGracePeriodLeft(gp: Long): String = {
        // Negative means no period configured and zero means it has run out, e.g. 1 gives "1 min"
        // and 7 gives "7 mins".
        if (gp < 0)
            "No grace/burst period"
        else if (gp > 0)
            gp + " " + (if (gp == 1) "min" else "mins")
        else
            "Expired"
    }

    /**
     * Create grace/burst period string for number of minutes allowed.
     *
     * @param gp Minutes to convert.
     */
    def makeGracePeriod(gp: Long): Any = {
        // Unlike makeGracePeriodLeft, zero reads as no period here, not as expired.
        if (gp <= 0)
            "No grace/burst period"
        else if (gp > 0)
            gp + " " + (if (gp == 1) "min" else "mins")
    }

    /**
     * Create grace/burst period string for number of minutes allowed.
     *
     * @param gp Minutes to convert.
     */
    def makeGracePeriod(gp: String): String = {
        if (gp == "0")
            "No grace/burst period"
        else
            gp + " " + (if (gp == "1") "min" else "mins")
    }

    /**
     * Generate string for count.
     *
     * @param m - count to convert.
     */
    def makeCountRestriction(m: Int): String = if (m > 0) m.toString else NR

    /**
     * Generate string for count.
     *
     * @param m - count to convert.
     */
    def makeCountRestriction(m: String): String = if (m == "0") NR else m

    /**
     * Create restriction string for date restriction.
     *
     * @param d Date to convert.
     */
    def makeDateRestriction(d: Date, dfltMsg: String): String = {
        // A null date shows the caller's message.
        if (d == null) dfltMsg else VisorFormat.mdyUSA(d)
    }
}
