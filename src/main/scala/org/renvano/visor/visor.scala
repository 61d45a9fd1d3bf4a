package org.renvano.visor

import java.text.DecimalFormat

/**
 * Visor console object: the helpers that GUI classes share with the console.
 */
object visor {
    /** Format of fractional numbers: at most two decimals. */
    private val DBL_FMT = new DecimalFormat("#0.##")

    /**
     * @param d Number.
     * @return Number with at most two decimals, e.g. `12.35` for 12.3456.
     */
    def formatDouble(d: Double): String = DBL_FMT.synchronized { DBL_FMT.format(d) }
}
