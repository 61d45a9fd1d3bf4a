package org.renvano.visor.gui.common

import java.awt._
import javax.swing._
import javax.swing.border._

import com.jidesoft.swing.{StyledLabelBuilder, StyledLabel}

import org.renvano.visor.gui.common.borders.VisorRoundedBorder
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}

import scala.util.matching.Regex
import scala.xml._

/**
 * Styled label.
 */
class VisorStyledLabel(
    private var tipTemplate: Option[Elem] = None,
    maxLen: Int = 0,
    shortenFirst: Boolean = false
) extends StyledLabel with VisorXmlComponent {
    tipTemplate.foreach(setToolTipHtml)

    /** Saved State input to prevent removing styles if state was the same. */
    private var styledInput: String = _

    /**
     * Sets fixed size of this styled label.
     *
     * @param w Fixed width.
     * @param h Fixed height.
     */
    def setFixedSize(w: Int, h: Int) {
        val d = new Dimension(w, h)

        setMinimumSize(d)
        setPreferredSize(d)
        setMaximumSize(d)
    }

    /**
     * Shortcut method to set JIDE styled text.
     *
     * @param txt Style text to set.
     * @return This instance of `VisorStyledLabel` for chaining calls.
     */
    def setStyledText(txt: String): VisorStyledLabel = {
        assert(EventQueue.isDispatchThread)

        assert(txt != null)

        // Escape backslashes before passing text to JIDE parser.
        val text = escapeBackslashes(txt)

        // We resets state if text changed or if ranges is not defined yet.
        if (styledInput != text || getStyleRanges.isEmpty) {
            styledInput = text

            StyledLabelBuilder.setStyledText(this, text)
        }
        
        this
    }

    /**
     * Escapes single backslashes that are not followed by `{`, `:` or `\`.
     *
     * @param txt Text to process.
     * @return Processed string.
     */
    private def escapeBackslashes(txt: String): String = {
        import org.renvano.visor.gui.common.VisorStyledLabel.ESCAPED_BACKLASH

        ESCAPED_BACKLASH.replaceAllIn(txt, (mt: Regex.Match) =>
            if (mt.start == 0 || txt.charAt(mt.start - 1) != '\\') {
                val c = mt.group(1)

                "\\\\\\\\" + (if ("$" == c) "\\$" else c match {
                    case null => ""
                    case s => s
                })
            }
            else
                java.util.regex.Matcher.quoteReplacement(mt.toString)
        )
    }

    /**
     * Sets styled text as flatten text.
     *
     * @param txt Styled text.
     * @return This instance of `VisorStyledLabel` for chaining calls.
     */
    def setFlattenStyledText(txt:String): VisorStyledLabel = {
        setStyledText(VisorStyledLabel.prepareFlattenText(txt))
    }

    /**
     * Sets plain text as it is, without parsing on `StyledText`.
     *
     * @param txt Text to set.
     * @return This instance of `VisorStyledLabel` for chaining calls.
     */
    def setPlainText(txt: String): VisorStyledLabel = {
        assert(EventQueue.isDispatchThread)

        // Clear previously set styles.
        if (styledInput != null)
            clearStyleRanges()

        styledInput = null

        super.setText(txt)

        this
    }

    /**
     * Set tooltip by template for latter usage.
     *
     * @param template Tooltip template to remember.
     */
    def setToolTipTemplate(template: Elem) {
        tipTemplate = Option(template)
    }

    /**
     * Shortcut method to tooltip text with predefined template.
     *
     * @param t Value to inject to preset tooltip template.
     * @param escape Whether value should be escaped.
     * @return This instance of `VisorStyledLabel` for chaining calls.
     */
    def setToolTipByTemplate(t: String, escape: Boolean = true): VisorStyledLabel = {
        tipTemplate.foreach(tt => {
            val tip = VisorGuiUtils.arrow(tt)

            // If pattern doesn't have any arguments.
            if (tip.indexOf("%s") < 0)
                setToolTipText(tip)
            else {
                val v = if (t == null) "n/a" else t

                setToolTipText(tip.format(if (escape) Utility.escape(v) else v))
            }
        })

        this
    }

    /**
     * Overrides method to set potentially shorten value.
     *
     * @param txt Text value to set.
     */
    override def setText(txt: String) {
        assert(EventQueue.isDispatchThread)

        super.setText(if (maxLen > 0) VisorGuiUtils.shorten(txt, maxLen, shortenFirst) else txt)
    }

    /**
     * Sets text from a xml element.
     *
     * @param txt XML element with text.
     */
    def setTextHtml(txt: Elem) {
        setText(VisorGuiUtils.xmlElementToString(txt))
    }

    /**
     * Sets text and tooltip built from given template and value.
     *
     * @param v String value to show.
     * @param t String value to inject to tooltip template.
     * @param escape Whether value should be escaped.
     */
    def setValueAndTip(v: String, t: String, escape: Boolean = true): VisorStyledLabel = {
        setStyledText(if (v == null) "n/a" else v)
        setToolTipByTemplate(t, escape)
    }

    /**
     * Sets text and tooltip built from given template.
     *
     * @param s String value to show.
     * @param t String value to inject to tooltip template.
     */
    def setString(s: String, t: String): VisorStyledLabel = {
        setValueAndTip(s, t)
    }

    /**
     * Sets text and tooltip built from given template.
     *
     * @param s String value to show.
     */
    def setString(s: String): VisorStyledLabel = {
        setString(s, s)
    }

    /**
     * Sets styled count with title as text and formatted number as tooltip.
     *
     * @param title Text before number.
     * @param num Number to show and to format as tooltip.
     */
    def setNumberTitled(title: String, num: Long): VisorStyledLabel = {
        assert(title != null)

        setStyledText(VisorFormat.styledCount(title, num))
        setToolTipByTemplate(VisorFormat.number(num))
    }

    /**
     * Set label with right format for selected values.
     *
     * @param cnt Selected entities count.
     */
    def setSelected(cnt: Long): VisorStyledLabel = {
        setStyledText(VisorFormat.styledSelected(cnt))
        setToolTipByTemplate(if (cnt == 0) "All" else VisorFormat.number(cnt))
    }

    /**
     * Sets numeric value as text and number formatted as tooltip.
     *
     * @param num Number to show and to format as tooltip.
     */
    def setNumber(num: Long): VisorStyledLabel = {
        val v = VisorFormat.number(num)

        setValueAndTip(v, v)
    }

    /**
     * Sets numeric value as text and number formatted as tooltip
     * if given condition is `true` or `n/a` otherwise.
     *
     * @param cond If `true` shows number otherwise `n/a`.
     * @param num Number to show and to format as tooltip.
     */
    def setNumberIf(cond: Boolean, num: Long): VisorStyledLabel = {
        if (cond)
            setNumber(num)
        else
            na()
    }

    /**
     * Sets numeric value as text and number formatted as tooltip
     * if `num` >= 0 or `n/a` otherwise.
     *
     * @param num Number to show and to format as tooltip.
     */
    def setNumberPositive(num: Long): VisorStyledLabel = {
        if (num < 0) na() else setNumber(num)
    }

    /**
     * Sets numeric value as text and given number formatted as tooltip.
     *
     * @param num Number to show and to format as tooltip.
     * @param digits Maximum fraction digits.
     */
    def setBigNumber(num: Long, digits: Int = 1): VisorStyledLabel = {
        setValueAndTip(VisorFormat.bigNumber(num, digits), VisorFormat.number(num))
    }

    /**
      * Sets title followed by bold memory size as text and memory size as tooltip.
      *
      * @param title Text before memory number.
      * @param mem Memory number in bytes.
      * @param digits Maximum fraction digits.
      */
    def setMemoryTitled(title: String, mem: Long, digits: Int = 1): VisorStyledLabel = {
        val v = if (mem < 0) "n/a" else VisorFormat.memory(mem, digits)

        setStyledText(title + " {" + v + ":b}")
        setToolTipByTemplate(v)
    }

    /**
     * Sets memory size in bytes value as text and tooltip.
     *
     * @param mem Memory number in bytes.
     * @param digits Maximum fraction digits.
     */
    def setMemory(mem: Long, digits: Int = 1): VisorStyledLabel = {
        val v = if (mem < 0) "n/a" else VisorFormat.memory(mem, digits)

        setValueAndTip(v, v)
    }

    /**
     * Sets memory size in bytes value as text and tooltip if given condition is `true`
     * or `n/a` otherwise.
     *
     * @param cond If `true` shows number otherwise `n/a`.
     * @param mem Memory number in bytes.
     * @param digits Maximum fraction digits.
     */
    def setMemoryIf(cond: Boolean, mem: Long, digits: Int = 1): VisorStyledLabel = {
        if (cond)
            setMemory(mem, digits)
        else
            na()
    }

    /**
      * Sets title followed by bold percentage value as text.
      *
      * @param title Text before percentage value.
      * @param p Percentage value to show.
      * @param digits Maximum fraction digits.
      */
    def setPercentTitled(title: String, p: Double, digits: Int = 1): VisorStyledLabel = {
        val v = VisorFormat.number(p)

        setStyledText(title + " {" + v + ":b}{%:sb,b}")
        setToolTipByTemplate(VisorFormat.percentHtml(p, digits), escape = false)
    }

    /**
     * Sets percentage value as text and tooltip.
     *
     * @param p Percentage value to show.
     * @param digits Maximum fraction digits.
     */
    def setPercent(p: Double, digits: Int = 2): VisorStyledLabel = {
        setValueAndTip(VisorFormat.percent(p, digits), VisorFormat.percentHtml(p, digits), escape = false)
    }

    /**
     * Sets percentage value as text if >= 0 or as `n/a` otherwise.
     *
     * @param p Percentage value to show.
     * @param digits Maximum fraction digits.
     */
    def setPercentPositive(p: Double, digits: Int = 1): VisorStyledLabel = {
        if (p < 0) na() else setPercent(p, digits)
    }

    /**
     * Sets timestamp value as text with all datetime components - date, hours and seconds.
     *
     * @param t Timestamp value to show.
     */
    def setYMDHMS(t: Long): VisorStyledLabel = {
        if (t < 0)
            na()
        else
            setValueAndTip(VisorFormat.ymdhms(t), VisorFormat.ymdhmsz(t))
    }

    /**
     * Sets timestamp value as text with only date.
     *
     * @param t Timestamp value to show.
     */
    def setYMD(t: Long): VisorStyledLabel = {
        if (t < 0)
            na()
        else
            setValueAndTip(VisorFormat.ymd(t), VisorFormat.ymd(t))
    }

    /**
      * Sets time in milliseconds as text with hours, minutes and seconds.
      *
      * @param t Time in milliseconds to show.
      */
    def setHMS(t: Long): VisorStyledLabel = {
        if (t < 0)
            na()
        else
            setValueAndTip(VisorFormat.hms(t), VisorFormat.hmsz(t))
    }

    /**
     * Sets time in milliseconds with smart span.
     *
     * @param t Time in milliseconds to show.
     */
    def setHmssSmartSpan(t: Long): VisorStyledLabel = {
        if (t < 0)
            na()
        else
            setValueAndTip(VisorFormat.hmssSmartSpan(t), VisorFormat.hmssSmartSpan(t))
    }

    /**
     * Sets timestamp value as text with month, day, hours, minutes and seconds.
     *
     * @param t Timestamp value to show.
     */
    def setMDHMS(t: Long): VisorStyledLabel = {
        if (t < 0)
            na()
        else
            setValueAndTip(VisorFormat.mdhms(t), VisorFormat.mdhmsz(t))
    }

    /**
     * Sets value of unknown type.
     *
     * @param v Value to show.
     */
    def setValue(v: Any) {
        setString(if (v == null) "n/a" else v.toString)
    }

    /**
     * Sets text to `n/a`.
     *
     * @return This instance of `VisorStyledLabel` for chaining calls.
     */
    def na(): VisorStyledLabel = {
        setString("n/a")
    }

    /**
     * Sets highlight on component.
     *
     * @param br Border color.
     * @param bg Background color.
     */
    def highlight(br: Color, bg: Color): VisorStyledLabel = {
        setOpaque(true)
        setBackground(bg)
        setBorder(VisorStyledLabel.createHighlightBorder(br, bg))

        this
    }

    /**
     * Sets foreground color.
     *
     * @param c Foreground color.
     * @return This instance of `VisorStyledLabel` for chaining calls.
     */
    def foreground(c: Color): VisorStyledLabel = {
        setForeground(c)
        
        this
    }

    /**
     * Creates a tip component.
     *
     * @return The tip component.
     */
    override def createToolTip(): JToolTip = new VisorToolTip
}

/**
 * Singleton companion object.
 */
object VisorStyledLabel extends Serializable {
    /** Pattern to simplify JIDE escaping. */
    val ESCAPED_BACKLASH = "\\\\([^{:\\\\]|$)".r

    /**
     * Creates border.
     *
     * @return Compound border with text insets.
     */
    def createHighlightBorder(br: Color, bg: Color): CompoundBorder = {
        BorderFactory.createCompoundBorder(new VisorRoundedBorder(br, bg), VisorTheme.TEXT_INSETS_BORDER)
    }

    /**
     * Creates label with JIDE styled text.
     *
     * @param txt Styled text to show.
     */
    def apply(txt: String): VisorStyledLabel = {
        assert(txt != null)

        val lb = new VisorStyledLabel()

        lb.setStyledText(txt)

        lb
    }

    /**
     * Creates label with text from a xml element.
     *
     * @param txt XML element with text.
     */
    def apply(txt: Elem): VisorStyledLabel = {
        assert(txt != null)

        val lb = new VisorStyledLabel()

        lb.setTextHtml(txt)

        lb
    }

    /**
     * Creates label with text and icon.
     *
     * @param txt Styled text to show.
     * @param ico Icon.
     */
    def apply(txt: String, ico: Icon): VisorStyledLabel = {
        assert(txt != null)

        val lb = new VisorStyledLabel()

        lb.setStyledText(txt)
        lb.setIcon(ico)

        lb
    }

    /**
     * Creates label with text and template tooltip.
     *
     * @param txt Styled text to show.
     * @param tip Tooltip template.
     */
    def apply(txt: String, tip: Elem): VisorStyledLabel = {
        assert(txt != null)
        assert(tip != null)

        val lb = new VisorStyledLabel(tipTemplate = Some(tip))

        lb.setString(txt)

        lb
    }

    /**
     * Creates label with icon.
     *
     * @param ico Icon.
     */
    def apply(ico: Icon): VisorStyledLabel = {
        assert(ico != null)

        val lb = new VisorStyledLabel()

        lb.setIcon(ico)

        lb
    }

    /**
     * Creates label with icon and template tooltip.
     *
     * @param ico Icon.
     * @param tip Tooltip template.
     */
    def apply(ico: Icon, tip: Elem): VisorStyledLabel = {
        assert(ico != null)
        assert(tip != null)

        val lb = new VisorStyledLabel(tipTemplate = Some(tip))

        lb.setIcon(ico)

        lb
    }

    /**
     * Creates label with text followed by small grey text.
     *
     * @param t Main text.
     * @param a Small grey text.
     */
    def agenda(t: AnyRef, a: Elem): VisorStyledLabel = {
        assert(t != null)
        assert(a != null)

        VisorStyledLabel(VisorGuiUtils.xmlElementToString(
            <html>{t}<font color="#666666" size="-2">{a}</font></html>
        ))
    }

    /**
     * Creates label with small grey text only.
     *
     * @param a Small grey text.
     */
    def agenda(a: Elem): VisorStyledLabel = {
        agenda("", a)
    }

    /**
     * Prepare flatten version of styled string.
     *
     * @param txt Styled text.
     * @return Flatten text.
     */
    def prepareFlattenText(txt:String): String = {
        txt.replace("\r\n", " ").replace("\n", " ").replace("\t", "    ")
    }
}
