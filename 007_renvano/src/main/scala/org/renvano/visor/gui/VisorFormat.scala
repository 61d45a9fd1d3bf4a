package org.renvano.visor.gui

import java.util.concurrent.TimeUnit._
import java.text.{NumberFormat, SimpleDateFormat}
import java.util.{Locale, Date}
import java.math.RoundingMode
import java.text.DecimalFormatSymbols
import java.text.DecimalFormat

object VisorFormat {
    // Reusable locale-specific formatters, parsers, etc.
    private final val LOC = Locale.US

    /**
     * This uses US grouping, e.g. 1234567 becomes "1,234,567".
     */
    private final val NUM_FMT = NumberFormat.getIntegerInstance(LOC)

    /** Milliseconds span threshold (1 min). */
    private final val MILLISECOND_SPAN_THRESHOLD = 10 * 6000

    /**
     * Represents a builder that creates a time span string skipping all zero entries.
     */
    private class SB {
        private val b = new StringBuilder

        def a(i: Int, s: String): SB = {
            // Zero and negative parts are skipped, so any negative span collapses to the empty
            // fallback ("0s" or "0ms").
            if (i > 0) b.append(i).append(s).append(" ")
            this
        }

        def trim: String = {
            val s = b.toString.trim
            // An all-zero span prints "0s" rather than an empty string.
            if (s.isEmpty) "0s" else s
        }

        def trimToMs: String = {
            val s = b.toString.trim
            // An all-zero span prints "0ms" rather than an empty string.
            if (s.isEmpty) "0ms" else s
        }
    }

    /**
     * These SimpleDateFormat instances are shared and unsynchronized, so they must be used from
     * one thread at a time. They format in the JVM default time zone.
     */
    private val MDHM_FMT = new SimpleDateFormat("MMM dd, HH:mm", LOC)
    private val MDHMS_FMT = new SimpleDateFormat("MMM dd, HH:mm:ss", LOC)
    private val MDHMSZ_FMT = new SimpleDateFormat("MMM dd, HH:mm:ss zzzz", LOC)

    private val YMD_FMT = new SimpleDateFormat("MMM dd, yyyy", LOC)
    private val YMDHMS_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", LOC)
    private val HMSZ_FMT = new SimpleDateFormat("HH:mm:ss zzzz", LOC)
    private val YMDHMSZ_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss zzzz", LOC)

    private val HMS_FMT = new SimpleDateFormat("HH:mm:ss", LOC)
    private val HMSS_FMT = new SimpleDateFormat("HH:mm:ss.SSS", LOC)
    private val DMY_FMT = new SimpleDateFormat("dd MMM yyyy", LOC)
    private val LONG_DMY_FMT = new SimpleDateFormat("dd MMMM yyyy", LOC)

    /** Decimal format symbols. */
    private final val DEC_FMT_SYMS = new DecimalFormatSymbols(LOC)

    /**
     * The DecimalFormat instances built here are also shared, and so carry the same
     * one-thread-at-a-time rule.
     */
    private def decimalFormat(ptrn: String): DecimalFormat = {
        val fmt = new DecimalFormat(ptrn, DEC_FMT_SYMS)

        // RoundingMode.DOWN truncates instead of rounding, so 1.99 with `#0.0` prints "1.9" rather
        // than "2.0"; memory and bigNumber inherit this through numberFormat.
        fmt.setRoundingMode(RoundingMode.DOWN)

        fmt
    }

    private final val DEC_FMT0 = decimalFormat("#0")

    private final val DEC_FMT1 = decimalFormat("#0.0")

    private final val DEC_FMT2 = decimalFormat("#0.00")

    def numberFormat(digits: Int): DecimalFormat =  {
        digits match {
            case 0 => DEC_FMT0
            case 1 => DEC_FMT1
            // Any digits other than 0 or 1, including negative values or values above 2, fall back
            // to two decimals.
            case _ => DEC_FMT2
        }
    }

    final val KB = 1024
    final val MB = 1024 * 1024

    def number(v: Long): String = {
        NUM_FMT.format(v)
    }

    def number(v: Int): String = {
        NUM_FMT.format(v)
    }

    /**
      * Formats double value with `#0.00` formatter.
      *
      * @param v Value to format.
      */
    def number(v: Double): String = {
        DEC_FMT2.format(v)
    }

    /**
     * Formats numeric value with `#,##0` formatter.
     *
     * @param v Value to format.
     * @param ifNegative Alternative string in case of `v` is negative.
     */
    def numberNotNegative(v: Long, ifNegative: String): String = {
        if (v < 0) ifNegative else number(v)
    }

    /**
     * Formats numeric value with `#,##0` formatter.
     *
     * @param v Value to format.
     * @param ifNegative Alternative string in case of `v` is negative.
     */
    def numberNotNegative(v: Int, ifNegative: String): String = {
        if (v < 0) ifNegative else number(v)
    }

    /**
     * Formats numeric value with `#0.00` formatter.
     *
     * @param v Value to format.
     * @param ifNegative Alternative string in case of `v` is negative.
     */
    def numberNotNegative(v: Double, ifNegative: String): String = {
        if (v < 0) ifNegative else number(v)
    }

    /**
     * When emptyAsAll is set, a zero count is shown with an extra "all" marker instead of just 0.
     */
    def styledCount(title: String, cnt: Long, emptyAsAll: Boolean = false): String = {
        {if (cnt == 0 && emptyAsAll) title + " {0:b}{all:sb}" else title + " {" + number(cnt) + ":b}"}
    }

    /**
     * This defaults to treating an empty selection as "all".
     */
    def styledSelected(cnt: Long, emptyAsAll: Boolean = true): String = {
        styledCount("Selected:", cnt, emptyAsAll)
    }

    /**
     * HOUR is 3,600,000 and DAY is 86,400,000, both Int values.
     */
    final val HOUR = 1000 * 60 * 60
    final val DAY = HOUR * 24

    private def days(t: Long) = MILLISECONDS.toDays(t).toInt
    private def hours(t: Long) = (MILLISECONDS.toHours(t) - days(t) * 24).toInt
    /**
     * This is the total hours, not reduced by days, so hmsSpan of 26 hours prints "26h" rather
     * than folding into days.
     */
    private def hoursFull(t: Long) = MILLISECONDS.toHours(t).toInt
    private def mins(t: Long) = (MILLISECONDS.toMinutes(t) - days(t) * 24 * 60 - hours(t) * 60).toInt
    /**
     * Each part is the remainder after the larger units. For example, 90,061,001 ms gives 1 day, 1
     * hour, 1 minute, 1 second and (from msecs) 1 ms.
     */
    private def secs(t: Long) = (MILLISECONDS.toSeconds(t) - days(t) * 24 * 60 * 60 - hours(t) * 60 * 60 - mins(t) * 60).toInt
    /**
     * For negative t this is negative and is skipped by SB.a.
     */
    private def msecs(t: Long) = (t % 1000).toInt

    /**
     * Formats time span in days and hours.
     *
     * @param t time span in milliseconds.
     */
    def dhSpan(t: Long): String = {
        new SB().
            a(days(t), "d").
            a(hours(t), "h").
            trim
    }

    /**
     * Formats time span in days, hours and minutes.
     *
     * @param t time span in milliseconds.
     */
    def dhmSpan(t: Long): String = {
        new SB().
            a(days(t), "d").
            a(hours(t), "h").
            a(mins(t), "m").
            trim
    }

    /**
     * Formats time span in days, hours, minutes and seconds.
     *
     * @param t time span in milliseconds.
     */
    def dhmsSpan(t: Long): String = {
        new SB().
            a(days(t), "d").
            a(hours(t), "h").
            a(mins(t), "m").
            a(secs(t), "s").
            trim
    }

    /**
     * Formats time span in hours, minutes and seconds.
     *
     * @param t time span in milliseconds.
     */
    def hmsSpan(t: Long): String = {
        new SB().
            a(hoursFull(t), "h").
            a(mins(t), "m").
            a(secs(t), "s").
            trim
    }

    /**
     * Formats time span in hours, minutes, seconds and milliseconds.
     *
     * @param t time span in milliseconds.
     */
    def hmssSpan(t: Long): String = {
        new SB().
            a(hoursFull(t), "h").
            a(mins(t), "m").
            a(secs(t), "s").
            a(msecs(t), "ms").
            trimToMs
    }

    /**
     * Smart formatting of the span in milliseconds or seconds.
     *
     * If span value is less than [[MILLISECOND_SPAN_THRESHOLD]] it formatted with milliseconds.
     * Otherwise it formatted in hours, minutes and seconds.
     *
     * @param t time span in milliseconds.
     */
    def hmssSmartSpan(t: Long): String = if (t < MILLISECOND_SPAN_THRESHOLD) hmssSpan(t) else hmsSpan(t)

    /**
     * Smart formatting of the span in milliseconds or seconds.
     *
     * If span value is less than [[MILLISECOND_SPAN_THRESHOLD]] it formatted with milliseconds.
     * Otherwise it formatted in days, hours, minutes and seconds.
     *
     * @param t time span in milliseconds.
     */
    def dhmssSmartSpan(t: Long): String = if (t < MILLISECOND_SPAN_THRESHOLD) hmssSpan(t) else dhmsSpan(t)

    /**
     * Formats time span in milliseconds and seconds, minutes and hours.
     * Agreggates only first `p` parts of time span.
     *
     * @param t time span in milliseconds.
     * @param p parts count, should be between 1 and 4.
     */
    def hmssSmartSpanPart(t: Long, p: Int): String = {
        // p outside 1..4 fails this assertion.
        assert(p > 0 && p < 5)

        val h = MILLISECONDS.toHours(t)

        val m = MILLISECONDS.toMinutes(t) - HOURS.toMinutes(h)

        val s = MILLISECONDS.toSeconds(t) - HOURS.toSeconds(h) - MINUTES.toSeconds(m)

        val ms = MILLISECONDS.toMillis(t) - HOURS.toMillis(h) - MINUTES.toMillis(m) - SECONDS.toMillis(s)

        val sb = new StringBuilder

        def add(s: String) {
            sb.append(s)
        }

        // The index is the part's position counted from the largest non-zero unit, and a zero part
        // still uses up its slot. For example, t = 3,600,500 with p = 4 gives "1h 500ms", while
        // with p = 2 it gives "1h".
        def addPart(i: Int, v: Long, u: String) = if (i <= p && v > 0) sb.append(" " + v + u)

        if (t < 0) add("n/a")
        else if (h > 0) {
            add(h + "h")

            addPart(2, m, "m")
            addPart(3, s, "s")
            addPart(4, ms, "ms")
        }
        else if (m > 0) {
            add(m + "m")

            addPart(2, s, "s")
            addPart(3, ms, "ms")
        }
        else if (s > 0) {
            add(s + "s")

            addPart(2, ms, "ms")
        }
        else
            // This is reached when t is below 1000, including 0, which gives "0ms".
            add(t + "ms")

        sb.toString()
    }

    def timeUnits(t: Long): (TimeUnit) = {
        // This picks the largest unit with at least one whole count. For example, 59,999 gives
        // SECONDS, and any negative or sub-second value gives MILLISECONDS.
        if (MILLISECONDS.toDays(t) > 0)
            DAYS
        else if (MILLISECONDS.toHours(t) > 0)
            HOURS
        else if (MILLISECONDS.toMinutes(t) > 0)
            MINUTES
        else if (MILLISECONDS.toSeconds(t) > 0)
            SECONDS
        else
            MILLISECONDS
    }

    /**
     * This match covers all seven TimeUnit values, so it never throws a MatchError.
     */
    final def timeUnitName(unit: TimeUnit) = unit match {
        case NANOSECONDS => "ns"
        case MICROSECONDS => "μs"
        case MILLISECONDS => "ms"
        case SECONDS => "s"
        case MINUTES => "m"
        case HOURS => "h"
        case DAYS => "d"
    }

    /**
     * Formats time in appropriate time units.
     *
     * @param t time in milliseconds.
     * @param unit [[java.util.concurrent.TimeUnit]] to format time in.
     */
    def time(t: Long, unit: TimeUnit): String = {
        unit match {
            // Conversions truncate toward zero, so 5,999 ms in SECONDS prints "5s".
            case DAYS => MILLISECONDS.toDays(t) + "d"
            case HOURS => MILLISECONDS.toHours(t) + "h"
            case MINUTES => MILLISECONDS.toMinutes(t) + "m"
            case SECONDS => MILLISECONDS.toSeconds(t) + "s"
            case MILLISECONDS => t + "ms"
            // TimeUnit conversions saturate at Long.MaxValue or Long.MinValue instead of
            // overflowing.
            case MICROSECONDS => MILLISECONDS.toMicros(t) + "μs"
            case NANOSECONDS => MILLISECONDS.toNanos(t) + "ns"
        }
    }

    /**
     * Produces time string in `MMM dd, HH:mm` format.
     *
     * @param t time in milliseconds.
     */
    def mdhm(t: Long): String = MDHM_FMT.format(new Date(t))

    /**
     * Produces time string in `MMM dd, HH:mm:ss` format.
     *
     * @param t time in milliseconds.
     */
    def mdhms(t: Long): String = MDHMS_FMT.format(new Date(t))

    /**
     * Produces time string in `MMM dd, HH:mm:ss zzzz` format.
     *
     * @param t time in milliseconds.
     */
    def mdhmsz(t: Long): String = MDHMSZ_FMT.format(new Date(t))

    /**
     * Produces time string in `MMM dd, yyyy HH:mm:ss` format.
     *
     * @param t time in milliseconds.
     */
    def ymdhms(t: Long): String = YMDHMS_FMT.format(new Date(t))

    /**
     * Produces time string in `MMM dd, yyyy` format.
     *
     * @param t time in milliseconds.
     */
    def ymd(t: Long): String = YMD_FMT.format(new Date(t))

    /**
     * Produces time string in `MMM dd, yyyy HH:mm:ss zzzz` format.
     *
     * @param t time in milliseconds.
     */
    def ymdhmsz(t: Long): String = YMDHMSZ_FMT.format(new Date(t))

    /**
     * Produces time string in `HH:mm:ss` format.
     *
     * @param t time in milliseconds.
     */
    def hms(t: Long): String = HMS_FMT.format(new Date(t))

    /**
     * Produces time string in `HH:mm:ss.SSS` format.
     *
     * @param t time in milliseconds.
     */
    def hmss(t: Long): String = HMSS_FMT.format(new Date(t))

    /**
     * Produces time string in `HH:mm:ss zzzz` format.
     *
     * @param t time in milliseconds.
     */
    def hmsz(t: Long): String = HMSZ_FMT.format(new Date(t))

    /**
     * Produces time string in `dd MMM yyyy` format.
     *
     * @param t time in milliseconds.
     */
    def dmy(t: Long) = DMY_FMT.format(new Date(t))

    /**
     * Produces time string in `dd MMM yyyy` format.
     *
     * @param d Date.
     */
    def dmy(d: Date) = DMY_FMT.format(d)

    /**
     * Produces time string in `dd MMMM yyyy` format.
     *
     * @param t time in milliseconds.
     */
    def dmyLong(t: Long) = LONG_DMY_FMT.format(new Date(t))

    /**
     * Produces time string in `dd MMMM yyyy` format.
     *
     * @param d Date.
     */
    def dmyLong(d: Date) = LONG_DMY_FMT.format(d)

    /**
     * Gets unit of memory for given long value.
     *
     * @param m Long value representing memory
     */
    def memoryUnits(m: Long): VisorMemoryUnit = {
        // The largest unit whose test matches is chosen, and BYTES is the fallback.
        if (TERABYTES.has(m)) TERABYTES
        else if (GIGABYTES.has(m)) GIGABYTES
        else if (MEGABYTES.has(m)) MEGABYTES
        else if (KILOBYTES.has(m)) KILOBYTES
        else BYTES
    }

    /**
     * Formats memory size in specified units.
     *
     * @param m Memory size in bytes.
     * @param u Unit to format memory in.
     * @param digits Number of digit after decimal point.
     */
    def memory(m: Long, u: VisorMemoryUnit, digits: Int): String = {
        // A zero or negative size prints a bare "0" with no unit suffix.
        if (m > 0) {
            // Bytes are printed as whole grouped numbers, because a fractional byte count has no
            // meaning.
            s"${if (BYTES == u) NUM_FMT.format(m) else numberFormat(digits).format(u.toUnits(m))}$u"
        }
        else
            "0"
    }

    /**
     * Formats memory size in units chosen for its value.
     *
     * @param m Memory size in bytes.
     * @param digits Number of digit after decimal point.
     */
    def memory(m: Long, digits: Int = 1): String = {
        memory(m, memoryUnits(m), digits)
    }

    /**
     * Gets unit of number for given long value.
     *
     * @param n Long value representing number of something.
     */
    def numberUnits(n: Long): VisorNumberUnit = {
        // The largest unit whose test matches is chosen, and HUNDREDS is the fallback.
        if(TRILLIONS.has(n)) TRILLIONS
        else if(BILLIONS.has(n)) BILLIONS
        else if(MILLIONS.has(n)) MILLIONS
        else if(THOUSANDS.has(n)) THOUSANDS
        else  HUNDREDS
    }

    /**
     * Formats big number as string.
     *
     * @param n Number to format.
     * @param u Units to format number in.
     * @param digits Number of digit after decimal point.
     */
    def bigNumber(n: Long, u: VisorNumberUnit, digits: Int): String = {
        // HUNDREDS prints the grouped number itself instead of dividing it.
        s"${if (HUNDREDS == u) NUM_FMT.format(n) else numberFormat(digits).format(u.toUnits(n))}$u"
    }

    /**
     * Formats big number as string.
     *
     * @param n Number to format.
     * @param digits Number of digit after decimal point.
     */
    def bigNumber(n: Long, digits: Int = 1): String = {
        bigNumber(n, numberUnits(n), digits)
    }

    /** Percentage tail with styling. */
    final val PT_STYLED = "{%:sb}"
    /** Percentage tail with small font in HTML. */
    final val PT_HTML = "<font size=-3>%</font>"
    /** Percentage tail in plain text. */
    final val PT_PLAIN = "%"

    /**
     * Formats double value as a percent.
     *
     * @param value The value in `[0, 100]` interval.
     * @param digits Number of digits after the decimal point.
     * @param pt Percentage tail.
     * @param positive Flag to show negative values as `n/a`.
     */
    def percent(value: Double, digits: Int = 2, pt: String = PT_STYLED, positive: Boolean = false): String = {
        assert(digits >= 0)

        // NaN and infinity give "n/a" regardless of the positive flag.
        if (value.isNaN || value.isInfinite)
            "n/a"
        else if (positive && value < 0)
            "n/a"
        else {
            // Only exactly 100 or 0 drops the decimals, so 100 gives "100%" while 99.9999 still
            // goes through the format below.
            if (value == 100)
                "100" + pt
            else if (value == 0)
                "0" + pt
            else {
                // String.format uses half-up rounding, unlike the round-down formatters above,
                // and the same US locale. For example, 99.999 with two digits prints
                // "100.00", not "100".
                val cipher = "%." + digits + "f"

                // The Double is boxed to fit String.format's Object varargs.
                String.format(LOC, cipher, double2Double(value)) + pt
            }
        }
    }
}
