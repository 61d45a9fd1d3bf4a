/*
 * Turns counts, sizes, percentages, epoch-millisecond timestamps and millisecond durations into
 * short display strings. Every formatter is a single shared instance built with the US locale, so
 * grouping and month names do not follow the JVM default locale. Duration methods split a span
 * into day, hour, minute, second and millisecond parts using the private helpers at the end. They
 * chain those parts into an SB, which drops zero parts and supplies a fallback when nothing is
 * left. Count and percent methods return `{value:style}` tokens instead of finished plain text.
 */
package org.renvano.visor.gui

import java.text._
import java.util._

import scalaz.Scalaz._

import scala.actors.threadpool.TimeUnit

/**
 * Contains number formatters.
 */
object VisorFormat {
    /** Locale for number formatting in Visor. */
    private final val LOC = Locale.US

    /** Number format. */
    private final val NUM_FMT = NumberFormat.getIntegerInstance(LOC)

    /** Short date formatter. */
    private final val MDHM_FMT = new SimpleDateFormat("MMM dd, HH:mm", LOC)

    /** Short date formatter. */
    private final val MDHMS_FMT = new SimpleDateFormat("MMM dd, HH:mm:ss", LOC)

    /** Short date formatter. */
    private final val MDHMSZ_FMT = new SimpleDateFormat("MMM dd, HH:mm:ss zzzz", LOC)

    /** Long date formatter. */
    private final val YMDHMS_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", LOC)

    /** Long date formatter. */
    private final val YMDHMSZ_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss zzzz", LOC)

    /** Time formatter */
    private final val HMS_FMT = new SimpleDateFormat("HH:mm:ss", LOC)

    /** Time with milliseconds formatter */
    private final val HMSS_FMT = new SimpleDateFormat("HH:mm:ss.SSS", LOC)

    /** Date formatter */
    private final val DMY_FMT = new SimpleDateFormat("dd MMM yyyy", LOC)

    /** Date formatter */
    private final val LONG_DMY_FMT = new SimpleDateFormat("dd MMMM yyyy", LOC)

    /** Decimal format symbols. */
    private final val DEC_FMT_SYMS = new DecimalFormatSymbols(LOC)

    /** Decimal format. */
    private final val DEC_FMT0 = new DecimalFormat("#0", DEC_FMT_SYMS)

    /** Decimal format. */
    private final val DEC_FMT1 = new DecimalFormat("#0.0", DEC_FMT_SYMS)

    /** Decimal format. */
    private final val DEC_FMT2 = new DecimalFormat("#0.00", DEC_FMT_SYMS)

    /** Milliseconds span threshold */
    private final val MILLISECOND_SPAN_THRESHOLD = 60000

    /**
     * Formats number with `#,##0`.
     *
     * @param v Value.
     */
    def number(v: Long): String = {
        // The US integer instance groups thousands with commas, so 1234567 becomes "1,234,567".
        NUM_FMT.format(v)
    }

    /**
     * Formats number with `#,##0`.
     *
     * @param v Value.
     */
    def number(v: Int): String = {
        NUM_FMT.format(v)
    }

    /**
     * Formats number with `#0.00`.
     *
     * @param v Value.
     */
    def number(v: Double): String = {
        // Always two decimals, so 5.0 gives "5.00" and 3.14159 gives "3.14"; unlike the integer
        // overloads, there is no thousands grouping.
        DEC_FMT2.format(v)
    }

    /**
     * Formats count in the form.
     *
     * @param title Title name.
     * @param cnt Count to display.
     * @param emptyAsAll Zero count will be displayed as `all`.
     */
    def styledCount(title: String, cnt: Long, emptyAsAll: Boolean = false) = {
        // The "all" marker is added only when the count is zero and emptyAsAll is set. For
        // example, ("Nodes:", 0, true) gives "Nodes: {0:b}{all:sb}", while ("Nodes:", 5) gives
        // "Nodes: {5:b}".
        if (cnt != 0 || !emptyAsAll)
            title + " {" + cnt + ":b}"
        else
            title + " {0:b}{all:sb}"
    }

    /**
     * Formats selected element count in the form.
     *
     * @param cnt Count to display.
     * @param emptyAsAll Zero count will be displayed as `all`.
     */
    def styledSelected(cnt: Int, emptyAsAll: Boolean = true) = {
        // emptyAsAll defaults to true here, so an empty selection reads as "Selected:
        // {0:b}{all:sb}".
        styledCount("Selected:", cnt, emptyAsAll)
    }

    /**
     * Creates span class that keeps track of all non-zero writes.
     */
    class SB {
        /**
         * Accumulates "value unit " pieces in call order; each instance serves one formatting
         * call.
         */
        private val buffer = new StringBuilder()

        /**
         * Returns this so calls chain from the largest unit to the smallest.
         */
        def a(i: Int, s: String) = {
            // Zero and negative parts are skipped, so a span with no whole minutes shows no "0m".
            if (i > 0) {
                buffer.append(i).append(s).append(" ")
            }

            this
        }

        def trim = {
            // Trimming removes the space left after the last piece; an empty result means every
            // part was skipped.
            val s = buffer.toString().trim

            s.isEmpty ? "0s" | s
        }

        def trimToMs = {
            val s = buffer.toString().trim

            // Same as trim, but the all-zero fallback reads "0ms".
            s.isEmpty ? "0ms" | s
        }
    }

    /**
     * Formats time span in d:h:m format.
     *
     * @param t Time value.
     */
    def dhmSpan(t: Long): String = {
        // Seconds are dropped. For example, 90061000 ms is 1 day, 25 total hours and 1501 total
        // minutes, which gives "1d 1h 1m".
        new SB().a(days(t), "d").a(hours(t), "h").a(mins(t), "m").trim
    }

    /**
     * Formats time span in d:h:m:s format.
     *
     * @param t Time value.
     */
    def dhmsSpan(t: Long): String = {
        new SB().a(days(t), "d").a(hours(t), "h").a(mins(t), "m").a(secs(t), "s").trim
    }

    /**
     * Formats time span in h:m:s format.
     *
     * @param t Time value.
     */
    def hmsSpan(t: Long): String = {
        // hoursFull does not remove whole days, so 90000000 ms gives "25h" rather than a day part.
        new SB().a(hoursFull(t), "h").a(mins(t), "m").a(secs(t), "s").trim
    }

    /**
     * Formats time span in h:m:s:ms format.
     *
     * @param t Time value.
     */
    def hmssSpan(t: Long): String = {
        // 1500 ms gives "1s 500ms"; exactly 0 ms falls back to "0s", not "0ms".
        new SB().a(hoursFull(t), "h").a(mins(t), "m").a(secs(t), "s").a(msecs(t), "ms").trim
    }

    /**
     * Formats time span in h:m:s format if time is at least one minute, otherwise in h:m:s:ms format.
     *
     * @param t Time value.
     */
    def hmssSmartSpan(t: Long): String = {
        // The threshold is 60000 ms, one minute. 59999 gives "59s 999ms", while 60500 gives "1m"
        // because milliseconds are no longer shown.
        if (t < MILLISECOND_SPAN_THRESHOLD)
            hmssSpan(t)
        else
            hmsSpan(t)
    }

    /**
     * Formats time span in d:h:m:s format if time is at least one minute, otherwise in h:m:s:ms format.
     *
     * @param t Time value.
     */
    def dhmssSmartSpan(t: Long): String = {
        // Below one minute this matches hmssSpan; from one minute up, days are split out and
        // milliseconds dropped.
        if (t < MILLISECOND_SPAN_THRESHOLD)
            hmssSpan(t)
        else
            dhmsSpan(t)
    }
    
    /**
     * Wraps given string to 'mdhm' date format.
     *
     * @param t Time or date to format.
     */
    def mdhm(t: Long) = {
        // The formatter has no explicit time zone, so the epoch value is rendered in the JVM
        // default zone.
        MDHM_FMT.format(new Date(t))
    }

    /**
     * Wraps given string to 'mdhms' date format.
     *
     * @param t Time or date to format.
     */
    def mdhms(t: Long) = {
        MDHMS_FMT.format(new Date(t))
    }

    /**
     * Wraps given string to 'mdhmsz' date format.
     *
     * @param t Time or date to format.
     */
    def mdhmsz(t: Long) = {
        // "zzzz" appends the full time zone name after the time.
        MDHMSZ_FMT.format(new Date(t))
    }

    /**
     * Wraps given string to 'ymdhms' date format.
     *
     * @param t Time or date to format.
     */
    def ymdhms(t: Long) = {
        YMDHMS_FMT.format(new Date(t))
    }

    /**
     * Wraps given string to 'ymdhmsz' date format.
     *
     * @param t Time or date to format.
     */
    def ymdhmsz(t: Long) = {
        YMDHMSZ_FMT.format(new Date(t))
    }

    /**
     * Wraps given string to 'HH:mm:ss' date format.
     *
     * @param t Time or date to format.
     */
    def hms(t: Long): String = {
        HMS_FMT.format(new Date(t))
    }

    /**
     * Wraps given string to 'HH:mm:ss.SSS' date format.
     *
     * @param t Time or date to format.
     */
    def hmss(t: Long): String = {
        HMSS_FMT.format(new Date(t))
    }

    /**
     * Wraps given string to 'dd MMM yyyy' date format.
     *
     * @param t Time or date to format.
     */
    def dmy(t: Long): String = {
        // Both dmy overloads share DMY_FMT; this one wraps the epoch value in a Date first.
        DMY_FMT.format(new Date(t))
    }

    /**
     * Wraps given string to 'dd MMM yyyy' date format.
     *
     * @param d Date to format.
     */
    def dmy(d: Date): String = {
        DMY_FMT.format(d)
    }
    
    /**
     * Wraps given string to 'dd MMMM yyyy' date format.
     *
     * @param t Time or date to format.
     */
    def dmyLong(t: Long): String = {
        LONG_DMY_FMT.format(new Date(t))
    }
    
    /**
     * Wraps given string to 'dd MMMM yyyy' date format.
     *
     * @param d Date to format.
     */
    def dmyLong(d: Date): String = {
        LONG_DMY_FMT.format(d)
    }
    
    /**
     * Formats memory size in KB, MB, GB, TB.
     * 
     * @param mem Memory size.
     * @param digits Precision.
     */
    def kbMbGb(mem: Long, digits: Int = 1): String = {
        // Units are binary, so each step divides by 1024.
        val kb = mem / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        val tb = gb / 1024.0

        // Any digits value other than 0 or 1, negatives included, selects two decimals.
        val fmt = digits match {
            case 0 => DEC_FMT0
            case 1 => DEC_FMT1
            case _ => DEC_FMT2
        }

        // The largest unit whose value is at least 1 wins: 1536 gives "1.5KB", and 1048576 gives
        // "1.0MB". Values under 1024, including all negatives, print the raw grouped number;
        // "Bytes" is appended only when positive, so 0 gives "0".
        if (tb >= 1) fmt.format(tb) + "TB"
        else if (gb >= 1) fmt.format(gb) + "GB"
        else if (mb >= 1) fmt.format(mb) + "MB"
        else if (kb >= 1) fmt.format(kb) + "KB"
        else NUM_FMT.format(mem) + (if (mem > 0) "Bytes" else "")
    }
    
    /**
     * Formats large number so it takes as little space as possible.
     *
     * @param value Value.
     */
    def bigNumber(value: Long, digits: Int = 1): String = {
        // Unlike kbMbGb, the steps are decimal thousands.
        val x3 = value / 1000.0
        val x6 = x3 / 1000.0
        val x9 = x6 / 1000.0
        val x12 = x9 / 1000.0

        // Only digits equal to 1 gives one decimal; every other value, including 0, gives two.
        val fmt = if (digits == 1) DEC_FMT1 else DEC_FMT2

        // 1500000 gives "1.5M"; values under 1000 and all negatives print as grouped integers with
        // no suffix.
        if (x12 >= 1) fmt.format(x12) + "T"
        else if (x9 >= 1) fmt.format(x9) + "B"
        else if (x6 >= 1) fmt.format(x6) + "M"
        else if (x3 >= 1) fmt.format(x3) + "K"
        else NUM_FMT.format(value)
    }

    /**
     * Formats percent.
     *
     * @param value Value in percents.
     * @param digits How many digits after '.' make.
     * @param html Use html tags for cases if percent format has 3 digits.
     * @param positive Indicate whether value should always be positive.
     */
    def percent(value: Double, digits: Int = 2, html: Boolean = false, positive: Boolean = false): String = {
        // A negative digits value would build an invalid format pattern below.
        assert(digits >= 0)

        // Checked before the NaN test; NaN < 0 is false, so NaN always reaches the later "n/a"
        // branch.
        if (positive && value < 0)
            "n/a"
        else {
            // The percent sign is either a small HTML font tag or a `{%:sb}` token.
            val pt = if (html)
                "<font size=-3>%</font>"
            else
                "{%:sb}"

            // With the default of 2 this builds "%.2f", so 12.5 gives "12.50" before the sign is
            // added.
            val fmt= "%." + digits + "f"

            if (value.isNaN || value.isInfinity)
                "n/a"
            else {
                // Values 0 and 100 percents do not need fraction part.
                if (value == 100)
                    "100" + pt
                else if (value == 0)
                    "0" + pt
                else
                    fmt.formatLocal(LOC, value) + pt
            }
        }
    }

    /** Whole days in time span. */
    private def days(t: Long) = TimeUnit.MILLISECONDS.toDays(t).toInt

    /** Hours within the day. */
    private def hours(t: Long) = TimeUnit.MILLISECONDS.toHours(t).toInt - days(t) * 24

    /** Whole hours in time span. */
    private def hoursFull(t: Long) = TimeUnit.MILLISECONDS.toHours(t).toInt

    /** Minutes within the hour. */
    private def mins(t: Long) = TimeUnit.MILLISECONDS.toMinutes(t).toInt - days(t) * 24 * 60 - hours(t) * 60

    /** Seconds within the minute. */
    private def secs(t: Long) =
        // Each smaller unit is its total count minus the larger parts already taken. For example,
        // 3725000 ms is 3725 s, 0 days, 1 hour and 2 minutes, so 3725 - 3600 - 120 = 5 s.
        TimeUnit.MILLISECONDS.toSeconds(t).toInt - days(t) * 24 * 60 * 60 - hours(t) * 60 * 60 - mins(t) * 60

    /** Milliseconds within the second. */
    private def msecs(t: Long) = (t % 1000).toInt
}
