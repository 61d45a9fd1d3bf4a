/*
 * Turns raw counts, byte sizes, millisecond spans, epoch timestamps and percentages into short
 * display strings with US-locale symbols. The two sealed unit hierarchies divide a value by a
 * fixed base. memoryUnits and numberUnits pick the largest unit that still gives at least 1, and
 * memory and bigNumber then format the scaled value with a truncating decimal format. Span methods
 * break milliseconds into days, hours, minutes, seconds and millis through the private striding
 * helpers, and SB joins the non-zero parts. All formatters are single shared instances held by the
 * object, and the date patterns render in the JVM default time zone.
 */
package org.renvano.visor.gui

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit._
import java.util.{Date, Locale}
import java.text._
import java.math.RoundingMode._

/**
 * Memory units.
 */
sealed abstract class VisorMemoryUnit(name: String, val base: Long) {
    /**
     * Convert bytes to memory units.
     *
     * @param m Value in bytes.
     * @return Value in memory units.
     */
    def toUnits(m: Long): Double = {
        // Converting to Double before dividing keeps the fraction, so 512 bytes in KILOBYTES gives
        // 0.5 rather than 0, which is what lets has() reject units that are too large.
        m.toDouble / base
    }

    /**
     * Convert memory units to bytes.
     *
     * @param m Value in memory units.
     * @return Bytes.
     */
    def toBytes(m: Long): Long = m * base

    /**
     * Check if this memory unit fit specified memory.
     *
     * @param m Memory to check.
     * @return `True` if this memory unit could be used to measure specified memory.
     */
    def has(m: Long) = toUnits(m) >= 1

    /**
     * @return Short name for this memory unit.
     */
    override def toString = name
}

/**
 * Memory in bytes.
 */
case object BYTES extends VisorMemoryUnit("Bytes", 1L)

/**
 * Memory in kilobytes.
 */
case object KILOBYTES extends VisorMemoryUnit("KB", 1024L)

/**
 * Memory in megabytes.
 */
case object MEGABYTES extends VisorMemoryUnit("MB", 1048576L)

/**
 * Memory in gigabytes.
 */
case object GIGABYTES extends VisorMemoryUnit("GB", 1073741824L)

/**
 * Memory in terabytes.
 */
case object TERABYTES extends VisorMemoryUnit("TB", 1099511627776L)

/**
 * Numbers units.
 */
sealed abstract class VisorNumberUnit(name: String, val base: Long) {
    /**
     * Convert numbers to units.
     *
     * @param n Value in numbers.
     * @return Value in units.
     */
    def toUnits(n: Long): Double = n.toDouble / base

    /**
     * Convert units to numbers.
     *
     * @param n Value in units.
     * @return Numbers count.
     */
    def toNumber(n: Long): Long = n * base

    /**
     * Check if this units fit specified numbers.
     *
     * @param n Numbers to check.
     * @return `True` if this numbers units could be used to measure specified numbers count.
     */
    def has(n: Long): Boolean = toUnits(n) >= 1

    /**
     * @return Short name for this units.
     */
    override def toString: String = name
}

/**
 * Plain numbers.
 */
case object HUNDREDS extends VisorNumberUnit("", 1L)

/**
 * Numbers in thousands.
 */
case object THOUSANDS extends VisorNumberUnit("K", 1000L)

/**
 * Numbers in millions.
 */
case object MILLIONS extends VisorNumberUnit("M", 1000000L)

/**
 * Numbers in billions.
 */
case object BILLIONS extends VisorNumberUnit("B", 1000000000L)

/**
 * Numbers in trillions.
 */
case object TRILLIONS extends VisorNumberUnit("T", 1000000000000L)

/**
 * Various formatting helpers.
 */
object VisorFormat {
    /** Locale. */
    private final val LOC = Locale.US

    /** Number format. */
    private final val NUM_FMT = NumberFormat.getIntegerInstance(LOC)

    /** Spans shorter than this are formatted with milliseconds. */
    private final val MILLISECOND_SPAN_THRESHOLD = 1 * 60 * 1000 // 1 min in ms.

    /** Format. */
    private val MDHM_FMT = new SimpleDateFormat("MMM dd, HH:mm", LOC)

    /** Format. */
    private val MDHMS_FMT = new SimpleDateFormat("MMM dd, HH:mm:ss", LOC)

    /** Format. */
    private val MDHMSZ_FMT = new SimpleDateFormat("MMM dd, HH:mm:ss zzzz", LOC)

    /** Format. */
    private val YMD_FMT = new SimpleDateFormat("MMM dd, yyyy", LOC)

    /** Format. */
    private val YMDHMS_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", LOC)

    /** Format. */
    private val HMSZ_FMT = new SimpleDateFormat("HH:mm:ss zzzz", LOC)

    /** Format. */
    private val YMDHMSZ_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss zzzz", LOC)

    /** Format. */
    private val HMS_FMT = new SimpleDateFormat("HH:mm:ss", LOC)

    /** Format. */
    private val HMSS_FMT = new SimpleDateFormat("HH:mm:ss.SSS", LOC)

    /** Format. */
    private val DMY_FMT = new SimpleDateFormat("dd MMM yyyy", LOC)

    /** Format. */
    private val LONG_DMY_FMT = new SimpleDateFormat("dd MMMM yyyy", LOC)

    /** Format. */
    private val MDY_USA_FMT = new SimpleDateFormat("MM/dd/yyyy", LOC)

    /** Decimal format symbols. */
    private final val DEC_FMT_SYMS = new DecimalFormatSymbols(LOC)

    /**
     * Constructs new decimal format with passed in pattern.
     *
     * @param pattern Format pattern.
     * @return Decimal format.
     */
    private def decimalFormat(pattern: String): DecimalFormat = {
        // The shared US symbols fix '.' as the decimal separator whatever the JVM default locale
        // is.
        val fmt = new DecimalFormat(pattern, DEC_FMT_SYMS)

        // DOWN truncates toward zero instead of rounding, so 1.99 under "#0.0" prints "1.9" and a
        // value just under a unit boundary never shows as the next whole number.
        fmt.setRoundingMode(DOWN)

        // Each call builds a new instance, but the three constants below are built once and shared
        // by every caller.
        fmt
    }

    /** Decimal format with 0 fraction digits. */
    private final val DEC_FMT0 = decimalFormat("#0")

    /** Decimal format with 1 fraction digits. */
    private final val DEC_FMT1 = decimalFormat("#0.0")

    /** Decimal format with 2 fraction digits. */
    private final val DEC_FMT2 = decimalFormat("#0.00")

    /**
     * Gets default formatter for double values.
     *
     * @param digits Number of fractional digits.
     */
    def numberFormat(digits: Int): DecimalFormat = {
        // Only 0 and 1 have their own formats; 2 and every other value, including 3 or a negative
        // digit count, fall through to the two-digit format.
        digits match {
            case 0 => DEC_FMT0
            case 1 => DEC_FMT1
            case _ => DEC_FMT2
        }
    }

    /** Kilobyte. */
    final val KB = 1024

    /** Megabyte. */
    final val MB = 1024 * 1024

    /**
     * @param v Number to format.
     * @return Formatted number.
     */
    def number(v: Long): String = {
        // The integer instance groups thousands with commas under LOC, so 1234567 becomes
        // "1,234,567".
        NUM_FMT.format(v)
    }

    /**
     * @param v Number to format.
     * @return Formatted number.
     */
    def number(v: Int): String = {
        // Widened to Long so both integer overloads go through the same grouping formatter.
        NUM_FMT.format(v.toLong)
    }

    /**
     * @param v Number to format.
     * @return Formatted number.
     */
    def number(v: Double): String = {
        // Always prints exactly two fraction digits, truncated: 2.999 gives "2.99" and 3 gives
        // "3.00".
        DEC_FMT2.format(v)
    }

    /**
     * @param v Number to format.
     * @param ifNegative Value to use if number is negative.
     * @return Formatted number.
     */
    def numberNotNegative(v: Long, ifNegative: String): String = {
        // Lets callers use a negative value to mean "unknown", e.g. -1 with "n/a" gives "n/a",
        // while 0 still prints "0".
        if (v < 0) ifNegative else number(v)
    }

    /**
     * @param v Number to format.
     * @param ifNegative Value to use if number is negative.
     * @return Formatted number.
     */
    def numberNotNegative(v: Int, ifNegative: String): String = {
        if (v < 0) ifNegative else number(v)
    }

    /**
     * @param v Number to format.
     * @param ifNegative Value to use if number is negative.
     * @return Formatted number.
     */
    def numberNotNegative(v: Double, ifNegative: String): String = {
        if (v < 0) ifNegative else number(v)
    }

    /**
     * Formats counts with given color.
     *
     * @param title Title.
     * @param cnt Count to style.
     * @param emptyAsAll Whether or not display 0 as 'ALL'.
     */
    def styledCount(title: String, cnt: Long, emptyAsAll: Boolean = false): String = {
        // A zero count is only replaced when emptyAsAll is set; otherwise 0 prints as a plain
        // styled number like any other count.
        if (cnt == 0 && emptyAsAll)
            // The zero stays visible and the "all" marker follows it, e.g. "Selected:
            // {0:b}{all:sb}".
            title + " {0:b}{all:sb}"
        else
            // Wraps the count in the {value:style} markup, e.g. title "Nodes:" and 5 give "Nodes:
            // {5:b}".
            title + " {" + cnt.toString + ":b}"
    }

    /**
     * Formats "selected" count.
     *
     * @param cnt Currently selected count to format.
     * @param emptyAsAll Whether or not display 0 as 'ALL'.
     */
    def styledSelected(cnt: Long, emptyAsAll: Boolean = true): String = {
        // Unlike styledCount, emptyAsAll defaults to true here, so an empty selection reads as
        // all.
        styledCount("Selected:", cnt, emptyAsAll)
    }

    /**
     * @param t Time span to format.
     * @return Formatted time span in days and hours.
     */
    def dhSpan(t: Long): String = {
        (new SB).a(days(t), "d").a(hours(t), "h").trim()
    }

    /**
     * @param t Time span to format.
     * @return Formatted time span.
     */
    def dhmSpan(t: Long): String = {
        (new SB).a(days(t), "d").a(hours(t), "h").a(mins(t), "m").trim()
    }

    /**
     * @param t Time span to format.
     * @return Formatted time span.
     */
    def dhmsSpan(t: Long): String = {
        (new SB).a(days(t), "d").a(hours(t), "h").a(mins(t), "m").a(secs(t), "s").trim()
    }

    /**
     * @param t Time span to format.
     * @return Formatted time span.
     */
    def hmsSpan(t: Long): String = {
        (new SB).a(hoursFull(t), "h").a(mins(t), "m").a(secs(t), "s").trim()
    }

    /**
      * @param t Time span to format.
      * @return Formatted time span.
      */
    def hmssSpan(t: Long): String = {
        (new SB).a(hoursFull(t), "h").a(mins(t), "m").a(secs(t), "s").a(msecs(t), "ms").trimToMs()
    }

    /**
      * @param t Time span to format.
      * @return Formatted time span.
      */
    def hmssSmartSpan(t: Long): String =
        // Below one minute milliseconds are kept: 59999 gives "59s 999ms", while 60000 switches to
        // hmsSpan and gives "1m".
        if (t < MILLISECOND_SPAN_THRESHOLD) hmssSpan(t) else hmsSpan(t)


    /**
      * @param t Time span to format.
      * @return Formatted time span.
      */
    def dhmssSmartSpan(t: Long): String =
        // Same one-minute cut as hmssSmartSpan, but longer spans are split into days, so 90061000
        // gives "1d 1h 1m 1s" instead of "25h 1m 1s".
        if (t < MILLISECOND_SPAN_THRESHOLD) hmssSpan(t) else dhmsSpan(t)

    /**
      * @param t Time span to format.
      * @param p Precision on how many parts should be printed.
      * @return Formatted time span.
      */
    def hmssSmartSpanPart(t: Long, p: Int): String = {
        // Precision must be 1 to 4, one step per possible part (hours, minutes, seconds, millis);
        // anything else fails with an AssertionError when assertions are kept.
        assert(p > 0 && p < 5)

        // h is total hours, not capped at 24; each smaller part subtracts everything already
        // counted by the larger ones, so 3723004 ms yields h=1, m=2, s=3, ms=4.
        val h = MILLISECONDS.toHours(t)
        val m = MILLISECONDS.toMinutes(t) - HOURS.toMinutes(h)
        val s = MILLISECONDS.toSeconds(t) - HOURS.toSeconds(h) - MINUTES.toSeconds(m)
        val ms = MILLISECONDS.toMillis(t) - HOURS.toMillis(h) - MINUTES.toMillis(m) - SECONDS.toMillis(s)

        // The leading part is appended bare and each later part brings its own leading space, so
        // the result needs no trimming.
        val sb = new StringBuilder

        def add(text: String) {
            sb.append(text)
        }

        // i is the part's position counting the leading part as 1; positions past p are cut, and
        // zero parts are skipped but still use up their position.
        def addPart(i: Int, v: Long, u: String) {
            if (i <= p && v > 0) {
                sb.append(" " + v + u)
            }
        }

        // Negative spans are reported as "n/a" rather than decomposed.
        if (t < 0) {
            add("n/a")
        }
        else {
            // With 3603004 ms (1h 0m 3s 4ms) and p=2 the result is just "1h": minutes hold
            // position 2 but are zero, and seconds at position 3 exceed p.
            if (h > 0) {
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
                add(t + "ms")
        }

        sb.toString
    }

    /**
      * Calculate time unit to display time span.
      *
      * @param t Time in milliseconds to selected time units for.
      * @return Selected time units.
      */
    def timeUnits(t: Long): TimeUnit = {
        // Checks from the largest unit down and returns the first whose whole count is positive:
        // 90000000 ms (25h) gives DAYS, 59000 gives SECONDS, and 0 or negative input falls through
        // to MILLISECONDS.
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
      * Gets time units name.
      *
      * @param u Units.
      * @return Time unit name.
      */
    final def timeUnitName(u: TimeUnit): String = u match {
        // Covers all seven TimeUnit constants, so every unit has a suffix, and these match the
        // suffixes used by time().
        case NANOSECONDS => "ns"
        case MICROSECONDS => "μs"
        case MILLISECONDS => "ms"
        case SECONDS => "s"
        case MINUTES => "m"
        case HOURS => "h"
        case DAYS => "d"
    }

    /**
      * @param t Time value.
      * @param u Time units.
      */
    def time(t: Long, u: TimeUnit): String = u match {
        // t is always read as milliseconds and converted down with truncation, so time(90000000,
        // DAYS) gives "1d" and time(90000000, HOURS) gives "25h".
        case DAYS => MILLISECONDS.toDays(t) + "d"
        case HOURS => MILLISECONDS.toHours(t) + "h"
        case MINUTES=> MILLISECONDS.toMinutes(t) + "m"
        case SECONDS=> MILLISECONDS.toSeconds(t) + "s"
        case MILLISECONDS => t + "ms"
        // Conversions to finer units multiply t, and TimeUnit saturates at Long.MaxValue or
        // Long.MinValue instead of wrapping on overflow.
        case MICROSECONDS => MILLISECONDS.toMicros(t) + "μs"
        case NANOSECONDS => MILLISECONDS.toNanos(t) + "ns"
    }

    /**
     * @param t Time to format.
     * @return Formatted time portion.
     */
    def mdhm(t: Long): String = {
        // t is epoch milliseconds, rendered in the JVM default time zone because no zone is set on
        // the shared formats; LOC only fixes English month names.
        MDHM_FMT.format(new Date(t))
    }

    /**
     * @param t Time to format.
     * @return Formatted time portion.
     */
    def mdhms(t: Long): String = {
        MDHMS_FMT.format(new Date(t))
    }

    /**
     * @param t Time to format.
     * @return Formatted time portion.
     */
    def mdhmsz(t: Long): String = {
        // The "zzzz" pattern adds the full time zone name of the default zone, unlike mdhms.
        MDHMSZ_FMT.format(new Date(t))
    }

    /**
     * @param t Time to format.
     * @return Formatted time portion.
     */
    def ymdhms(t: Long): String = {
        YMDHMS_FMT.format(new Date(t))
    }

    /**
     * @param t Time to format.
     * @return Formatted time portion.
     */
    def ymd(t: Long): String = {
        YMD_FMT.format(new Date(t))
    }

    /**
     * @param t Time to format.
     * @return Formatted time portion.
     */
    def ymdhmsz(t: Long): String = {
        YMDHMSZ_FMT.format(new Date(t))
    }

    /**
     * @param t Time to format.
     * @return Formatted time portion.
     */
    def hms(t: Long): String = {
        HMS_FMT.format(new Date(t))
    }

    /**
     * @param t Time to format.
     * @return Formatted time portion.
     */
    def hmss(t: Long): String = {
        // Adds three-digit milliseconds after the seconds, taken from the same epoch value.
        HMSS_FMT.format(new Date(t))
    }

    /**
     * @param t Time to format.
     * @return Formatted time portion.
     */
    def hmsz(t: Long): String = {
        HMSZ_FMT.format(new Date(t))
    }

    /**
     * @param t Time to format.
     * @return Formatted date.
     */
    def dmy(t: Long): String = {
        DMY_FMT.format(new Date(t))
    }

    /**
     * @param d Date to format.
     * @return Formatted date.
     */
    def dmy(d: Date): String = {
        DMY_FMT.format(d)
    }

    /**
     * @param t Time to format.
     * @return Formatted date.
     */
    def dmyLong(t: Long): String = {
        // "MMMM" prints the full month name where dmy prints the three-letter abbreviation.
        LONG_DMY_FMT.format(new Date(t))
    }

    /**
     * @param d Date to format.
     * @return Formatted date.
     */
    def dmyLong(d: Date): String = {
        LONG_DMY_FMT.format(d)
    }

    /**
     * @param d Date to format.
     * @return Formatted date, month first.
     */
    def mdyUSA(d: Date): String = {
        MDY_USA_FMT.format(d)
    }

    /**
     * Calculate units to display memory.
     *
     * @param m Memory in bytes to selected units for.
     * @return     Selected units.
     */
    def memoryUnits(m: Long): VisorMemoryUnit = {
        // Largest unit first; a unit fits once the value reaches one whole unit, so 1536 bytes
        // gives KILOBYTES (1.5) and 1023 bytes gives BYTES.
        if (TERABYTES.has(m))
            TERABYTES
        else if (GIGABYTES.has(m))
            GIGABYTES
        else if (MEGABYTES.has(m))
            MEGABYTES
        else if (KILOBYTES.has(m))
            KILOBYTES
        else
            BYTES
    }

    /**
     * Format memory size in bytes to human-readable format.
     *
     * @param m      Memory in bytes.
     * @param u      Units.
     * @param digits Maximum fraction digits.
     * @return       Formatted memory
     */
    def memory(m: Long, u: VisorMemoryUnit, digits: Int): String = {
        // Zero and negative sizes print "0" with no unit; otherwise the unit name is appended with
        // no space, e.g. 1536 with KILOBYTES and 1 digit gives "1.5KB" and 500 bytes gives
        // "500Bytes".
        if (m > 0)
            (if (u == BYTES) NUM_FMT.format(m) else numberFormat(digits).format(u.toUnits(m))) + u
        else
            "0"
    }

    /**
     * Format memory size in bytes in the unit that fits it (KB, MB, GB...), as [[memory]] does.
     *
     * @param m      Memory in bytes.
     * @param digits Maximum fraction digits.
     * @return       Formatted memory.
     */
    def kbMbGb(m: Long, digits: Int = 1): String = memory(m, digits)

    /**
     * Format memory size in bytes to human-readable format.
     *
     * @param m      Memory in bytes.
     * @param digits Maximum fraction digits.
     * @return       Formatted memory.
     */
    def memory(m: Long, digits: Int = 1): String = {
        // Picks the unit from the value itself and defaults to one truncated fraction digit, so
        // 2047 bytes gives "1.9KB".
        memory(m, memoryUnits(m), digits)
    }

    /**
     * Calculate units to display numbers.
     *
     * @param n Numbers to selected units for.
     * @return     Selected units.
     */
    def numberUnits(n: Long): VisorNumberUnit = {
        // Decimal bases, largest first: 1500 gives THOUSANDS (1.5) and 999 gives HUNDREDS;
        // negative values never reach a unit and stay in HUNDREDS.
        if (TRILLIONS.has(n))
            TRILLIONS
        else if (BILLIONS.has(n))
            BILLIONS
        else if (MILLIONS.has(n))
            MILLIONS
        else if (THOUSANDS.has(n))
            THOUSANDS
        else
            HUNDREDS
    }

    /**
     * Format numbers to human-readable format.
     *
     * @param n      Numbers to format.
     * @param u      Units.
     * @param digits Maximum fraction digits.
     * @return       Formatted numbers.
     */
    def bigNumber(n: Long, u: VisorNumberUnit, digits: Int): String = {
        (if (u == HUNDREDS) NUM_FMT.format(n) else numberFormat(digits).format(u.toUnits(n))) + u
    }

    /**
     * Format numbers to human-readable format.
     *
     * @param n      Numbers to format.
     * @param digits Maximum fraction digits.
     * @return       Formatted numbers.
     */
    def bigNumber(n: Long, digits: Int = 1): String = {
        // HUNDREDS has an empty name, so small values print grouped with no suffix: 999 gives
        // "999" and 1500 gives "1.5K".
        bigNumber(n, numberUnits(n), digits)
    }

    /** Formats to format percent values in plain text or html with specified number of frac digits. */
    final val PT_STYLED = "{%:sb}"
    /**
     * Shrinks the percent sign when the result is shown as HTML.
     */
    final val PT_HTML = """<font size=-3>%</font>"""
    /**
     * Bare percent sign for plain text output.
     */
    final val PT_PLAIN = "%"

    /**
     * Formats double value as percent string.
     *
     * @param value Double value.
     * @param digits Fractional digits.
     * @param pt Percent type format.
     * @param positive Whether or not percent should always be positive.
     */
    def percent(value: Double, digits: Int = 2, pt: String = PT_STYLED, positive: Boolean = false): String = {
        // A negative digit count would build an invalid "%.-1f" pattern, so it is rejected up
        // front.
        assert(digits >= 0)

        // value is already on a 0..100 scale; NaN, and negatives when positive is set, give "n/a"
        // before any formatting.
        if (value.isNaN)
            "n/a"
        else if (positive && value < 0)
            "n/a"
        else {
            // Unlike the DecimalFormat paths, String.format rounds half-up; it uses the US locale
            // as they do, so 12.345 with 2 digits and PT_PLAIN gives "12.35%".
            val fmt = "%." + digits + "f"

            // Infinity also gives "n/a", since formatting it would print "Infinity".
            if (value.isNaN || value.isInfinity)
                "n/a"
            else if (value == 100d)
                "100" + pt
            else if (value == 0d)
                "0" + pt
            else
                // Exactly 100 and 0 skip the fraction digits above ("100%", not "100.00%"); every
                // other value keeps them, so 99.999 with 2 digits rounds up to "100.00%".
                fmt.formatLocal(LOC, value) + pt
        }
    }

    /**
     * Striding time is calendar and timezone-insensitive. Time striding
     * is based on a fact that one day *always* has 24 hours, every hour *always* has
     * 60 minutes and every minute *always* has 60 seconds.
     *
     * @param t Time to count days from.
     * @return Days count.
     */
    private def days(t: Long): Int = MILLISECONDS.toDays(t).toInt

    /**
     * @param t Time to count hours from.
     * @return Hours count within a day.
     */
    private def hours(t: Long): Int = MILLISECONDS.toHours(t).toInt - days(t) * 24

    /**
     * @param t Time to count hours from.
     * @return Total hours count.
     */
    private def hoursFull(t: Long): Int = MILLISECONDS.toHours(t).toInt

    /**
     * @param t Time to count minutes from.
     * @return Minutes count.
     */
    private def mins(t: Long): Int = MILLISECONDS.toMinutes(t).toInt - days(t) * 24 * 60 - hours(t) * 60

    /**
     * @param t Time to count seconds from.
     * @return Seconds count.
     */
    private def secs(t: Long): Int =
        // Each helper takes the total in its unit and subtracts the larger parts already counted:
        // for 90061000 ms, 90061 - 86400 - 3600 - 60 = 1 second, and likewise 1 day, 1 hour and 1
        // minute.
        MILLISECONDS.toSeconds(t).toInt - days(t) * 24 * 60 * 60 - hours(t) * 60 * 60 - mins(t) * 60

    /**
     * @param t Time to count milliseconds from.
     * @return Milliseconds count.
     */
    private def msecs(t: Long): Int = (t % 1000).toInt

    /**
     * Builder of time span strings that skips empty parts.
     */
    private class SB {
        /**
         * Holds the parts in order, each followed by one space that trim() later removes.
         */
        private val b = new StringBuilder

        /**
         * Zero and negative parts are dropped, so 3600000 ms builds only "1h ". Returning this
         * lets the span methods chain calls from largest to smallest unit.
         */
        def a(i: Int, s: String): SB = {
            if (i > 0)
                b.append(i).append(s).append(" ")

            this
        }

        /**
         * Strips the trailing space; when every part was skipped (span under one second or
         * negative) it gives "0s" rather than an empty string.
         */
        def trim(): String = {
            val s = b.toString.trim()

            if (s.isEmpty) "0s" else s
        }

        /**
         * Same as trim() but used when millis were added, so an all-zero span reads "0ms",
         * matching the smallest unit shown.
         */
        def trimToMs(): String = {
            val s = b.toString.trim()

            if (s.isEmpty) "0ms" else s
        }
    }
}
