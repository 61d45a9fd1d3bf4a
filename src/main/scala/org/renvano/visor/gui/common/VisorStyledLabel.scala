package org.renvano.visor.gui.common

import com.jidesoft.swing.{StyledLabelBuilder, StyledLabel}
import java.awt._
import javax.swing.border.CompoundBorder
import javax.swing.{JToolTip, Icon, BorderFactory}
import org.renvano.visor.gui.{VisorGuiUtils, VisorFormat}
import org.renvano.visor.gui.common.borders.VisorRoundedBorder
import org.renvano.visor.gui.plaf.VisorTheme
import scala.xml.Unparsed
import VisorFormat._

/**
 * GUI label.
 *
 * @param tipTemplate Optional tooltip template.
 * @param maxLength Maximum length of plain text.
 */
class VisorStyledLabel(private var tipTemplate: Option[String] = None, maxLength: Int = 0) extends StyledLabel {
    /** Text set by `setStyledText` method.*/
    private[this] var styledInput: String = null

    // Optionally set tooltip.
    tipTemplate.foreach(setToolTipText(_))

    /**
     * Sets fixed size. If you have different LAF or font settings, you may need to adjust this.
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
     * Sets styled text to this label. Note only update textual presentation if it really changed.
     *
     * @param txt Text to set.
     */
    def setStyledText(txt: String): VisorStyledLabel = {
        assert(EventQueue.isDispatchThread)
        assert(txt != null)

        val text = escapeBackslashes(txt)

        if (styledInput != text || getStyleRanges.length == 0) {
            styledInput = text

            StyledLabelBuilder.setStyledText(this, text)
        }

        this
    }

    // Doubles backslashes that are not already escaped and not followed by '{', ':' or '\'.
    private[this] def escapeBackslashes(txt: String): String =
        VisorStyledLabel.ESCAPED_BACKLASH.replaceAllIn(txt, mt => {
            if (mt.start == 0 || txt.charAt(mt.start - 1) != '\\')
                mt.group(1) match {
                    case "$" => "\\\\\\\\\\$"
                    case s: String => "\\\\\\\\" + s
                    case _ => "\\\\\\\\"
                }
            else
                java.util.regex.Matcher.quoteReplacement(mt.toString())
        })

    /**
     * Sets flat styled text to this label. Text will be flatten and tabulation will be replaced with 4 spaces.
     *
     * @param txt Text to set.
     */
    def setFlattenStyledText(txt: String): VisorStyledLabel =
        setStyledText(VisorStyledLabel.prepareFlattenText(txt))

    /**
     * Sets plain text to this label.
     *
     * @param txt Text to set.
     */
    def setPlainText(txt: String): VisorStyledLabel = {
        assert(EventQueue.isDispatchThread)

        if (styledInput != null)
            clearStyleRanges()

        styledInput = null

        super.setText(txt)

        this
    }

    /**
     * Sets tooltip template to be used on [[org.renvano.visor.gui.common.VisorStyledLabel#setToolTipByTemplate]] method.
     *
     * @param template Optional tooltip template.
     */
    def setToolTipTemplate(template: String) {
        tipTemplate = Option(template)
    }

    /**
     * Sets tooltip provided in compliance with tooltip template.
     *
     * @param t Value to use in tooltip. If template do not accept values - this parameter is ignored.
     * @param escape If `true` then value will be escaped by default.
     */
    def setToolTipByTemplate(t: String, escape: Boolean = true): VisorStyledLabel = {
        tipTemplate.foreach(tt => {
            // If tip template has no parameters - use it as is.
            if (tt.indexOf("%s") < 0)
                setToolTipText(tt)
            else {
                val v = if (t == null) "n/a" else t

                setToolTipText(VisorGuiUtils.arrow(tt).format(if (escape) xml.Utility.escape(v) else v))
            }
        })

        this
    }

    /**
     * Sets plain text to this label.
     *
     * @param txt Text to set.
     */
    override def setText(txt: String) {
        assert(EventQueue.isDispatchThread)

        super.setText(if (maxLength > 0) VisorGuiUtils.shorten(txt, maxLength) else txt)

        // No styled text here.
    }

    /**
     * Sets styled text value for given string or 'n/a' if string is `null` and tip.
     *
     * @param v String value or `null`.
     * @param t Tip string value.
     * @param escape If `true` then value will be escape by tip.
     * @return This label for chaining calls.
     */
    def setValueAndTip(v: String, t: String, escape: Boolean = true): VisorStyledLabel = {
        setStyledText(if (v == null) "n/a" else v)
        setToolTipByTemplate(t, escape)
    }

    /**
     * Sets styled text value and tip for given string.
     *
     * @param s String value.
     * @param t Tip string value.
     */
    def setString(s: String, t: String): VisorStyledLabel = setValueAndTip(s, t)

    /**
     * Sets styled text value and tip for given string.
     *
     * @param s String value.
     * @return This label for chaining calls.
     */
    def setString(s: String): VisorStyledLabel = setString(s, s)

    /**
     * Sets styled text value and tip for given title and number.
     *
     * @param title Title string.
     * @param num Number value.
     * @return This label for chaining calls.
     */
    def setNumberTitled(title: String, num: Long): VisorStyledLabel = {
        assert(title != null)

        setStyledText(styledCount(title, num))
        setToolTipByTemplate(number(num))
    }

    /**
     * Sets whether you are selected specific number of items or all.
     *
     * @param cnt Number of selected items.
     * @param emptyAsAll If `true` and `cnt == 0` - then print `ALL`.
     * @return This label for chaining calls.
     */
    def setSelected(cnt: Long, emptyAsAll: Boolean = true): VisorStyledLabel = {
        setStyledText(styledSelected(cnt, emptyAsAll))
        setToolTipByTemplate(if (cnt == 0 && emptyAsAll) "All" else number(cnt))
    }

    /**
     * Sets styled text value and tip for given number formatted as 1,234,567.
     *
     * @param num Number value to set.
     * @return This label for chaining calls.
     */
    def setNumber(num: Long): VisorStyledLabel = {
        val v = number(num)

        setValueAndTip(v, v)
    }

    /**
     * Sets styled text value and tip for given number formatted as 1,234,567 or 'n/a' if condition is `false`.
     *
     * @param cond If `true` - formats given number, otherwise - `n/a`.
     * @param num Number value to format if condition is `true`.
     * @return This label for chaining calls.
     */
    def setNumberIf(cond: Boolean, num: Long): VisorStyledLabel = {
        if (cond)
            setNumber(num)
        else
            setString("n/a")
    }

    /**
     * Sets styled text value and tip for given number formatted as 1,234,567 or 'n/a' if number is negative.
     *
     * @param num Number value to format if it is non negative.
     * @return This label for chaining calls.
     */
    def setNumberPositive(num: Long): VisorStyledLabel = {
        if (num < 0) na() else setNumber(num)
    }

    /**
     * Sets styled text value and tip for given number formatted as 1K or 1M.
     *
     * @param num Number value to set.
     * @param digits Maximum number of fraction digits to show.
     * @return This label for chaining calls.
     */
    def setBigNumber(num: Long, digits: Int = 1): VisorStyledLabel = {
        setValueAndTip(bigNumber(num, digits), number(num))
    }

    /**
     * Sets styled text value and tip for given number as memory size or 'n/a' if memory not available.
     *
     * @param title Title string.
     * @param mem Memory size.
     * @param digits Maximum number of fraction digits to show in short memory size format.
     * @return This label for chaining calls.
     */
    def setMemoryTitled(title: String, mem: Long, digits: Int = 1): VisorStyledLabel = {
        val v = if (mem < 0) "n/a" else memory(mem, digits)

        setStyledText(title + " {%s:b}".format(v))
        setToolTipByTemplate(v)
    }

    /**
     * Sets styled text value and tip for given number as memory size or 'n/a' if memory not available.
     *
     * @param mem Memory size.
     * @param digits Maximum number of fraction digits to show in short memory size format.
     * @return This label for chaining calls.
     */
    def setMemory(mem: Long, digits: Int = 1): VisorStyledLabel = {
        val v = if (mem < 0) "n/a" else memory(mem, digits)

        setValueAndTip(v, v)
    }

    /**
     * Sets styled text value and tip for given number formatted as memory size or 'n/a' if condition is `false`.
     *
     * @param cond If `true` - formats given number, otherwise - `n/a`.
     * @param mem Memory size.
     * @param digits Maximum number of fraction digits to show in short memory size format.
     * @return This label for chaining calls.
     */
    def setMemoryIf(cond: Boolean, mem: Long, digits: Int = 1): VisorStyledLabel = {
        if (cond)
            setMemory(mem, digits)
        else
            setString("n/a")
    }

    /**
     * Sets styled text value and tip for given number as percent.
     *
     * @param title Title string.
     * @param p Value to format and set.
     * @param digits Maximum number of fraction digits to show in tooltip.
     * @return This label for chaining calls.
     */
    def setPercentTitled(title: String, p: Double, digits: Int = 1): VisorStyledLabel = {
        val v = number(p)

        setStyledText(title + " {%s:b}{%%:sb,b}".format(v))
        setToolTipByTemplate(percent(p, digits, "<font size=-3>%</font>"), escape = false)
    }

    /**
     * Sets styled text value and tip for given number as percent.
     *
     * @param p Value to format and set.
     * @param digits Maximum number of fraction digits to show.
     * @return This label for chaining calls.
     */
    def setPercent(p: Double, digits: Int = 2): VisorStyledLabel = {
        setValueAndTip(percent(p, digits), percent(p, digits, "<font size=-3>%</font>"), escape = false)
    }

    /**
     * Sets styled text value and tip for given number or 'n/a' if percent not available.
     *
     * @param p Value to format and set.
     * @param digits Maximum number of fraction digits to show.
     * @return This label for chaining calls.
     */
    def setPercentPositive(p: Double, digits: Int = 1): VisorStyledLabel = {
        if (p < 0) na() else setPercent(p, digits)
    }

    /**
     * Sets styled text value and tip for given number as date and time or 'n/a' if date not available.
     *
     * @param t Timestamp.
     * @return This label for chaining calls.
     */
    def setYMDHMS(t: Long): VisorStyledLabel = {
        if (t < 0) na() else setValueAndTip(ymdhms(t), ymdhmsz(t))
    }

    /**
     * Sets styled text value and tip for given number as date or 'n/a' if date not available.
     *
     * @param t Timestamp.
     * @return This label for chaining calls.
     */
    def setYMD(t: Long): VisorStyledLabel = {
        if (t < 0) setString("n/a") else setValueAndTip(ymd(t), ymd(t))
    }

    /**
     * Sets styled text value and tip for given number as 'hh:mm:ss' or 'n/a' if date not available.
     *
     * @param t Timestamp.
     * @return This label for chaining calls.
     */
    def setHMS(t: Long): VisorStyledLabel = {
        if (t < 0) setString("n/a") else setValueAndTip(hms(t), hmsz(t))
    }

    /**
     * Sets styled text value and tip for given number as 'month_name day hh:mm:ss' or 'n/a'
     * if date not available.
     *
     * @param t Timestamp.
     * @return This label for chaining calls.
     */
    def setMDHMS(t: Long): VisorStyledLabel = {
        if (t < 0) na() else setValueAndTip(mdhms(t), mdhmsz(t))
    }

    /**
     * Sets styled text value for any object.
     *
     * @param v Any object or `null`.
     */
    def setValue(v: Any) {
        setString(if (v == null) "n/a" else v.toString)
    }

    /**
     * Sets styled text to 'n/a'.
     *
     * @return This label for chaining calls.
     */
    def na(): VisorStyledLabel = setString("n/a")

    /**
     * Set highlight border.
     *
     * @param br Border color.
     * @param bg Background color.
     * @return This label for chaining calls.
     */
    def highlight(br: Color, bg: Color): VisorStyledLabel = {
        setOpaque(true)
        setBackground(bg)
        setBorder(VisorStyledLabel.createHighlightBorder(br, bg))

        this
    }

    /**
     * Sets label foreground.
     *
     * @param c Label foreground.
     * @return This label for chaining calls.
     */
    def foreground(c: Color): VisorStyledLabel = {
        setForeground(c)

        this
    }

    /**
     * Creates Visor tooltip.
     *
     * @return Tooltip.
     */
    override def createToolTip(): JToolTip = new VisorToolTip
}

/**
 * Visor GUI label companion object.
 */
object VisorStyledLabel extends Serializable {
    val ESCAPED_BACKLASH = """\\([^{:\\]|$)""".r

    /**
     * Creates new styled label.
     *
     * @param txt Text to show in styled label.
     * @return Newly created styled label.
     */
    def apply(txt: String): VisorStyledLabel = {
        assert(txt != null)

        val lb = new VisorStyledLabel
        lb.setStyledText(txt)
        lb
    }

    /**
     * Creates new styled label.
     *
     * @param txt Text to show in styled label.
     * @param ico Icon to show along with text.
     * @return Newly created styled label.
     */
    def apply(txt: String, ico: Icon): VisorStyledLabel = {
        assert(txt != null)

        val lb = new VisorStyledLabel
        lb.setStyledText(txt)
        lb.setIcon(ico)
        lb
    }

    /**
     * Creates new styled label.
     *
     * @param txt Text to show in styled label.
     * @param tip Tooltip to show for label.
     * @return Newly created styled label.
     */
    def apply(txt: String, tip: String): VisorStyledLabel = {
        assert(txt != null)
        assert(tip != null)

        val lb = new VisorStyledLabel(Some(tip))
        lb.setString(txt)
        lb
    }

    /**
     * Creates new styled label.
     *
     * @param ico Icon to show along with text.
     * @return Newly created styled label.
     */
    def apply(ico: Icon):VisorStyledLabel = {
        assert(ico != null)

        val lb = new VisorStyledLabel
        lb.setIcon(ico)
        lb
    }

    /**
     * Creates new styled label.
     *
     * @param ico Icon to show along with text.
     * @param tip Tooltip to show for label.
     * @return Newly created styled label.
     */
    def apply(ico: Icon, tip: String):VisorStyledLabel = {
        assert(ico != null)
        assert(tip != null)

        val lb = new VisorStyledLabel(Some(tip))
        lb.setIcon(ico)
        lb
    }

    /**
     * Creates new styled label.
     *
     * @param t Main text.
     * @param a Additional text to show after main text.
     * @return Newly created styled label.
     */
    def agenda(t: String, a: String) = {
        assert(t != null)
        assert(a != null)

        apply(VisorGuiUtils.xmlElementToString(
            <html>{Unparsed(t)}<font size="-2" color="#666666">{Unparsed(a)}</font></html>)
        )
    }

    /**
     * Creates new styled label.
     *
     * @param a Additional text to show after main text.
     * @return Newly created styled label.
     */
    def agenda(a: String): VisorStyledLabel = agenda("", a)

    /**
     * Replaces line breaks by spaces and tabulations by 4 spaces.
     *
     * @param txt Text to prepare.
     * @return Prepared text.
     */
    def prepareFlattenText(txt: String): String = {
        txt.replace("\r\n", " ").replace("\n", " ").replace("\t", "    ")
    }

    def createHighlightBorder(br: Color, bg: Color): CompoundBorder = {
        BorderFactory.createCompoundBorder(new VisorRoundedBorder(br, bg), VisorTheme.TEXT_INSETS_BORDER)
    }
}
