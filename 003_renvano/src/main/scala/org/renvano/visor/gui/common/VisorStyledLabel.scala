/*
 * A Swing label built on JIDE's StyledLabel that takes either styled markup text or plain text,
 * plus a tooltip built from an optional template with one "%s" slot. Most setters format a number,
 * memory size, percent or timestamp through VisorFormat, show it with setStyledText and pass a
 * tooltip value to setToolTipByTemplate. Those two calls share styledInput, which lets an
 * unchanged styled string skip re-parsing. All text setters assert that they run on the Swing
 * event dispatch thread, and most return this so calls can be chained.
 */
package org.renvano.visor.gui.common

import com.jidesoft.swing.{StyledLabel, StyledLabelBuilder}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.borders._
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.{VisorFormat => VF}

import scala.xml.Utility
import java.awt.{Color, Dimension, EventQueue}
import javax.swing.{BorderFactory, Icon}

import org.jetbrains.annotations._

/**
 * GUI "companion" for `StyledLabel`.
 */
class VisorStyledLabel(
    private var tipTemplate: Option[String] = None,
    maxLength: Int = 0
) extends StyledLabel {
    /**
     * Last markup string given to setStyledText, or null after setPlainText; setStyledText
     * compares against it to decide whether to re-parse.
     */
    private[this] var styledInput: String = _

    // The raw template becomes the initial tooltip, so a "%s" slot shows as typed until
    // setToolTipByTemplate fills it.
    tipTemplate foreach setToolTipText

    /**
     * Sets fixed size on this label via `min`, `max` and `preferred` sizes.
     *
     * @param w Fixed size width.
     * @param h Fixed size height.
     */
    def setFixedSize(w: Int, h: Int) {
        val d = new Dimension(w, h)

        setMinimumSize(d)
        setPreferredSize(d)
        setMaximumSize(d)
    }

    /**
     * Helper method to set styled text into this label.
     *
     * @param txt Text to set.
     */
    def setStyledText(@NotNull txt: String): VisorStyledLabel = {
        assert(EventQueue.isDispatchThread)

        assert(txt != null)

        // Re-parses only when the markup changed or the label has no style ranges, so repeated
        // identical updates skip StyledLabelBuilder.
        if (styledInput != txt || getStyleRanges.length == 0) {
            styledInput = txt

            StyledLabelBuilder.setStyledText(this, txt)
        }

        this
    }

    /**
     * Helper method to set plain text into this label.
     *
     * @param txt Text to set.
     */
    def setPlainText(txt: String): VisorStyledLabel = {
        assert(EventQueue.isDispatchThread)

        // Drops ranges left by earlier styled text so they are not applied to the plain string.
        if (styledInput != null) clearStyleRanges()

        // Resetting to null makes the next setStyledText call differ from this value and re-parse,
        // even if it passes the earlier string.
        styledInput = null

        super.setText(txt)

        this
    }

    /**
     * Set tooltip to be formatted.
     */
    def setToolTipTemplate(template: String) {
        tipTemplate = Option(template)
    }

    /**
     * Helper method that uses `tipTemplate` to format tooltip.
     *
     * @param t Tooltip format value. If `null`, then 'n/a' string will be used.
     * @param escape Flag whether to escape format value for HTML-server symbols.
     */
    def setToolTipByTemplate(t: String, escape: Boolean = true): VisorStyledLabel = {
        // Does nothing without a template. A template without "%s" is set verbatim and t is
        // ignored; for "Count: %s" with t null the tooltip is built from "Count: n/a", and with
        // escape on a value like "a<b" is inserted as "a&lt;b".
        tipTemplate foreach(tt =>
            if (tt.indexOf("%s") < 0)
                setToolTipText(tt)
            else {
                val v = if (t == null) "n/a" else t

                setToolTipText(arrow(tt).format(if (escape) Utility.escape(v) else v))
            }
        )

        this
    }

    /**
     * Helper method to set text into this label.
     *
     * @param txt Text to set.
     */
    override def setText(@Nullable txt: String) {
        assert(EventQueue.isDispatchThread)

        // A maxLength of zero or less turns off shortening.
        super.setText(if (maxLength > 0) shorten(txt, maxLength) else txt)
    }

    /**
     * Sets value and tooltip from its argument; tooltip will be formatted.
     *
     * @param v Value to set text value from.
     * @param t Value to set tooltip from.
     * @param escape Flag whether to escape format value for HTML-server symbols.
     */
    def setValueAndTip(v: String, @Nullable t: String, escape: Boolean = true): VisorStyledLabel = {
        // A null value shows "n/a", while the tooltip separately maps a null t to "n/a" inside
        // setToolTipByTemplate.
        setStyledText(if (v == null) "n/a" else v)
        setToolTipByTemplate(t, escape)
    }

    /**
     * Sets text value and its tooltip. Note that tooltip will be formatted and escaped.
     */
    def setString(s: String, t: String): VisorStyledLabel = {
        setValueAndTip(s, t)
    }

    /**
     * Sets text value and its tooltip (same value). Note that tooltip will be escaped.
     */
    def setString(s: String): VisorStyledLabel = {
        // The same string feeds both the label and the tooltip template's "%s" slot.
        setString(s, s)
    }

    /**
     * Helper to set styled number and its tooltip with title on this label.
     *
     * @param title Title to set.
     * @param num Number to set.
     */
    def setNumberTitled(title: String, num: Long): VisorStyledLabel = {
        assert(title != null)

        // The title and count go into one styled string; the tooltip gets only the formatted
        // number.
        setStyledText(VF.styledCount(title, num))
        setToolTipByTemplate(VF.number(num))
    }

    /**
     * Helper to set styled selected number and its tooltip on this label.
     *
     * @param cnt Number to set.
     * @param emptyAsAll Flag whether or not `0` should be show as `All`.
     */
    def setSelected(cnt: Int, emptyAsAll: Boolean = true): VisorStyledLabel = {
        setStyledText(VF.styledSelected(cnt, emptyAsAll))
        // With emptyAsAll, a count of 0 gets the tooltip "All"; any other count gets the formatted
        // number.
        setToolTipByTemplate(if (cnt == 0 && emptyAsAll) "All" else VF.number(cnt))
    }

    /**
     * Sets value and tooltip from number.
     *
     * @param num Number to set value from.
     */
    def setNumber(num: Long): VisorStyledLabel = {
        val v = VF.number(num)

        setValueAndTip(v, v)
    }

    /**
     * Sets value and tooltip from number with positive flag. If `num` is negative number
     * the `n/a' will be displayed.
     *
     * @param num Number to set value.
     */
    def setNumberPositive(num: Long): VisorStyledLabel = {
        // Negative input goes through na(), so the tooltip template is also filled with "n/a".
        if (num < 0) na() else setNumber(num)
    }

    /**
     * Sets value and tooltip from big number.
     *
     * @param num Big number (slashes with 'K', 'M', etc.. surfixes).
     * @param digits Maximum number of fractional digits to show.
     */
    def setBigNumber(num: Long, digits: Int = 1): VisorStyledLabel = {
        setValueAndTip(VF.bigNumber(num, digits), VF.number(num))
    }

    /**
     * Sets styled value and tooltip from memory with title.
     *
     * @param title Title to set.
     * @param mem Memory value to set as styled value.
     * @param digits Maximum number of fractional digits.
     */
    def setMemoryTitled(title: String, mem: Long, digits: Int = 1): VisorStyledLabel = {
        // A negative size is shown as "n/a" instead of being formatted.
        val v = if (mem < 0) "n/a" else VF.memory(mem, digits)

        // Wraps the value in JIDE markup so it is bold after the title: with title "Heap" and
        // value v the string is "Heap {v:b}".
        setStyledText(title + " {%s:b}".format(v))
        setToolTipByTemplate(v)

        this
    }

    /**
     * Sets value and tooltip from memory.
     *
     * @param mem Memory value to set value from.
     * @param digits Maximum number of fractional digits.
     */
    def setMemory(mem: Long, digits: Int = 1): VisorStyledLabel = {
        val v = if (mem < 0) "n/a" else VF.memory(mem, digits)

        setValueAndTip(v, v)
    }

    /**
     * Sets styled value `$number%` as percent value for given percent value.
     *
     * @param title Title to set.
     * @param p Percent value to set value from.
     * @param digits Maximum number of fractional digits.
     */
    def setPercentTitled(title: String, p: Double, digits: Int = 1): VisorStyledLabel = {
        // The displayed number ignores digits; digits only affect the tooltip's percent text.
        val v = VF.number(p)

        // Append style picture.
        setStyledText(title + " {%s:b}{%%:sb,b}".format(v))
        // The "%%" in the format above becomes a literal "%" styled ":sb,b". Escaping is off here
        // because the tooltip carries a font tag that must stay HTML.
        setToolTipByTemplate(VF.percent(p, digits, "<font size=-3>%</font>"), escape = false)

        this
    }

    /**
     * Sets value and tooltip from percent.
     *
     * @param p Percent value to set value from.
     * @param digits Maximum number of fractional digits.
     */
    def setPercent(p: Double, digits: Int = 2): VisorStyledLabel = {
        // The label shows the plain percent text; the tooltip version has a smaller "%" sign, so
        // escaping is turned off.
        setValueAndTip(VF.percent(p, digits), VF.percent(p, digits, "<font size=-3>%</font>"), escape = false)
    }

    /**
     * Sets value and tooltip from percent with positive flag. If `p` is negative value
     * the `n/a' will be displayed.
     *
     * @param p Percent value to set value from.
     * @param digits Maximum number of fractional digits.
     */
    def setPercentPositive(p: Double, digits: Int = 1): VisorStyledLabel = {
        if (p < 0) na() else setPercent(p, digits)
    }

    /**
     * Helper to set value and tooltip on this label.
     *
     * @param t Timestamp to set.
     */
    def setYMDHMS(t: Long): VisorStyledLabel = {
        // A negative timestamp shows "n/a"; otherwise the label uses VF.ymdhms and the tooltip
        // VF.ymdhmsz.
        if (t < 0) na() else setValueAndTip(VF.ymdhms(t), VF.ymdhmsz(t))
    }

    /**
     * Sets year, month, day date part.
     *
     * @param t `java.util.Date` compatible timestamp.
     */
    def setYMD(t: Long): VisorStyledLabel = {
        // setString("n/a") has the same effect as na().
        if (t < 0) setString("n/a") else setValueAndTip(VF.ymd(t), VF.ymd(t))
    }

    /**
     * Sets hour, minute, second time part.
     *
     * @param t `java.sql.Timestamp` compatible timestamp.
     */
    def setHMS(t: Long): VisorStyledLabel = {
        if (t < 0) setString("n/a") else setValueAndTip(VF.hms(t), VF.hmsz(t))
    }

    /**
     * Helper to set value and tooltip on this label.
     *
     * @param t Timestamp to set.
     */
    def setMDHMS(t: Long): VisorStyledLabel = {
        if (t < 0) na() else setValueAndTip(VF.mdhms(t), VF.mdhmsz(t))
    }

    /**
     * Helper to set value on this label.
     *
     * @param v Value to set.
     */
    def setValue(@Nullable v: Any) {
        // Any non-null value is shown through toString, and that same string fills the tooltip.
        setString(if (v == null) "n/a" else v.toString)
    }

    /**
     * Shortcut for `setString("n/a")` call.
     */
    def na(): VisorStyledLabel = {
        setString("n/a")
    }

    /**
     * Sets highlight border.
     *
     * @param br Border color.
     * @param bg Fill color.
     */
    def highlight(br: Color, bg: Color): VisorStyledLabel = {
        // The label must be opaque, or Swing will not paint the background fill behind the rounded
        // border.
        setOpaque(true)
        setBackground(bg)
        setBorder(VisorStyledLabel.createHighlightBorder(br, bg))

        this
    }

    /**
     * Sets foreground color.
     *
     * @param c Foreground color.
     */
    def foreground(c: Color): VisorStyledLabel = {
        setForeground(c)

        this
    }
}

/**
 * `VisorStyledLabel` companion object.
 */
object VisorStyledLabel {
    /**
     * Creates compound border with `VisorRoundedBorder` and text insets border.
     *
     * @param br Border color.
     * @param bg Fill color.
     */
    def createHighlightBorder(br: Color, bg: Color) =
        // Outer rounded border in the given colors, inner theme insets keep the text off the
        // border.
        BorderFactory.createCompoundBorder(new VisorRoundedBorder(br, bg), VisorTheme.TEXT_INSETS_BORDER)

    /**
     * Creates styled string label with given text.
     *
     * @param txt Text to set.
     */
    def apply(@NotNull txt: String): VisorStyledLabel = {
        assert(txt != null)

        // Built without a template, so no tooltip is set here.
        val lb = new VisorStyledLabel()

        lb.setStyledText(txt)

        lb
    }

    /**
     * Creates styled string label with given text and icon.
     *
     * @param txt Text to set.
     */
    def apply(@NotNull txt: String, @NotNull ico: Icon): VisorStyledLabel = {
        assert(txt != null)

        val lb = new VisorStyledLabel()

        lb.setStyledText(txt)
        lb.setIcon(ico)

        lb
    }

    /**
     * Creates styled string label with given text and formatted tooltip.
     *
     * @param txt Text to set.
     * @param tip Tooltip format that will be applied to tooltip set.
     */
    def apply(@NotNull txt: String, @NotNull tip: String): VisorStyledLabel = {
        assert(txt != null)
        assert(tip != null)

        // The tip is stored as a template, and setString below fills its "%s" slot with txt.
        val lb = new VisorStyledLabel(Some(tip))

        lb.setString(txt)

        lb
    }

    /**
     * Creates label with given icon.
     *
     * @param ico Icon to set.
     */
    def apply(@NotNull ico: Icon): VisorStyledLabel = {
        assert(ico != null)

        val lb = new VisorStyledLabel()

        lb.setIcon(ico)

        lb
    }

    /**
     * Creates styled string label with given text, icon and formatted tooltip.
     *
     * @param txt Text to set.
     * @param tip Tooltip format that will be applied to tooltip set.
     * @param ico Icon to set.
     */
    def apply(@NotNull txt: String, @NotNull tip: String, @NotNull ico: Icon): VisorStyledLabel = {
        assert(txt != null)
        assert(tip != null)
        assert(ico != null)

        val lb = new VisorStyledLabel(Some(tip))

        lb.setString(txt)
        lb.setIcon(ico)

        lb
    }

    /**
     * Creates styled string label for given title and text that are different in style.
     *
     * @param t Title to set.
     * @param a Additional to set.
     */
    def agenda(@NotNull t: String, @NotNull a: String): VisorStyledLabel = {
        assert(t != null)
        assert(a != null)

        // Delegates to apply(String), so the HTML string passes through setStyledText; a is shown
        // after t in a smaller grey font.
        this(
            "<html>" +
                t +
                "<font size=-2 color=" + "#666666" + ">" + a + "</font>" +
            "</html>"
        )
    }

    /**
     * Creates styled string label aligned  to match `agenda(String, String)` labels.
     *
     * @param a Text to set.
     */
    def agenda(@NotNull a: String): VisorStyledLabel = {
        // An empty title leaves only the small grey part, sized like the second part of a
        // two-argument agenda label.
        agenda("", a)
    }
}
