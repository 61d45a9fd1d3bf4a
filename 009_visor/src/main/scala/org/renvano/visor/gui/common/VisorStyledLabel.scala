/*
 * A JIDE StyledLabel subclass that turns raw values (strings, counts, memory sizes, percentages,
 * timestamps, any object) into styled label text plus a tooltip. Most setters go through
 * setValueAndTip, which writes the text with setStyledText and then fills the tooltip from the
 * optional template with setToolTipByTemplate. Null or negative inputs are shown as "n/a". Calls
 * that change text assert that they run on the Swing event dispatch thread. styledInput holds the
 * last styled string, and setPlainText resets it to null. The companion object provides factory
 * methods and the rounded highlight border.
 */
package org.renvano.visor.gui.common

import java.awt.{EventQueue, Color, Dimension}
import javax.swing._
import com.jidesoft.swing.{StyledLabelBuilder, StyledLabel}
import org.renvano.visor.gui.common.borders._
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.VisorGuiUtils._
import scala.xml._

/**
 *
 * Visor-specific styled labels.
 */
class VisorStyledLabel(private var tipTemplate: Option[String] = None) extends StyledLabel {
    /** Input text. */
    private[this] var styledInput: String = null

    // Optionally set tool tip upon construction.
    tipTemplate foreach(s => setToolTipText(s))

    /**
     *
     * @param w Width.
     * @param h Height.
     */
    def setFixedSize(w: Int, h: Int) {
        // One Dimension serves as minimum, preferred and maximum size, so layout managers can
        // neither grow nor shrink the label.
        val d = new Dimension(w, h)

        setMinimumSize(d)
        setPreferredSize(d)
        setMaximumSize(d)
    }

    /**
     * Sets styled text with optional ToolTip.
     *
     * @param txt Styled text to set.
     */
    def setStyledText(txt: String): VisorStyledLabel = {
        assert(EventQueue.isDispatchThread)
        // Null is rejected because a null styledInput marks the label as holding plain text.
        assert(txt != null)

        // For optimization we don't replace the same styled text.
        if (styledInput != txt || getStyleRanges.length == 0) {
            // The builder runs again for an unchanged string when the label has no style ranges,
            // so text whose ranges were cleared is restyled.
            styledInput = txt

            StyledLabelBuilder.setStyledText(this, txt)
        }

        // Returns the label so calls can be chained.
        this
    }

    /**
     * Sets plain text without optional ToolTip.
     *
     * @param txt Plain text to set.
     */
    def setPlainText(txt: String): VisorStyledLabel = {
        assert(EventQueue.isDispatchThread)

        // Style ranges are cleared only when the previous text was styled. The null marker then
        // makes the next setStyledText call always apply.
        if (styledInput != null)
            clearStyleRanges()

        styledInput = null

        super.setText(txt)

        this
    }

    /**
     * Sets default ToolTip.
     *
     * @param template Default ToolTip template.
     */
    def setToolTipTemplate(template: String) {
        // Option(null) gives None, which turns template tooltips off. The current tooltip stays
        // until setToolTipByTemplate runs again.
        tipTemplate = Option(template)
    }

    /**
     * Sets ToolTip based on known template.
     *
     * @param t ToolTip template argument.
     */
    def setToolTipByTemplate(t: String, escape: Boolean = true): VisorStyledLabel = {
        // With no template this does nothing, and any existing tooltip is kept.
        tipTemplate foreach(tt => {
            // No substitution required - simply set ToolTip as is.
            if (tt.indexOf("%s") < 0)
                setToolTipText(tt)
            else {
                // A null argument is shown as "n/a".
                val v = if (t == null) "n/a" else t

                // The template goes through arrow before format. With escape set, XML special
                // characters are turned into entities, so t = "a<b" is inserted as "a&lt;b".
                setToolTipText(arrow(tt).format(if (escape) Utility.escape(v) else v))
            }
        })

        this
    }

    /**
     * Sets text, asserting that it is called on the event dispatch thread.
     *
     * @param txt Text to set.
     */
    override def setText(txt: String) {
        // setPlainText calls super.setText directly, so only other callers reach this check.
        assert(EventQueue.isDispatchThread)

        super.setText(txt)
    }

    /**
     * Sets label value and its tool tip template arguments.
     *
     * @param v Label value.
     * @param t ToolTip value.
     */
    def setValueAndTip(v: String, t: String, escape: Boolean = true): VisorStyledLabel = {
        // The value is passed as styled text, so any builder markup in it is interpreted.
        setStyledText(if (v == null) "n/a" else v)
        // Returns the label, as returned by setToolTipByTemplate.
        setToolTipByTemplate(t, escape)
    }

    /**
     * Sets string value and tip.
     *
     * @param s String to set.
     * @param t Optional tip.
     */
    def setString(s: String, t: String): VisorStyledLabel = {
        setValueAndTip(s, t)
    }

    /**
     * Sets string value and tip.
     *
     * @param s String to set.
     */
    def setString(s: String): VisorStyledLabel = {
        // The same string is used as the value and as the tooltip argument.
        setString(s, s)
    }

    /**
     * Sets number value and tip with optional title.
     *
     * @param title Title.
     * @param num Number.
     */
    def setNumberTitled(title: String, num: Long): VisorStyledLabel = {
        assert(title != null)

        // The label shows the titled styled count, and the tooltip gets only the formatted number.
        setStyledText(styledCount(title, num))
        setToolTipByTemplate(number(num))
    }

    /**
     * Sets number of selected items.
     *
     * @param cnt Number of selected items.
     * @param emptyAsAll Whether empty selection means "all items are selected".
     */
    def setSelected(cnt: Int, emptyAsAll: Boolean): VisorStyledLabel = {
        setStyledText(styledSelected(cnt, emptyAsAll))
        // cnt = 0 with emptyAsAll gives the tooltip argument "All", while cnt = 0 without it gives
        // number(0).
        setToolTipByTemplate(if (cnt == 0 && emptyAsAll) "All" else number(cnt))
    }

    /**
     * Gets selected count.
     *
     * @param cnt Count.
     * @param emptyAsAll Whether empty selection means "all items are selected".
     */
    def setSelectedCount(cnt: Int, emptyAsAll: Boolean = true) = {
        // Only the text changes here, and the tooltip keeps its earlier content.
        setStyledText(styledSelected(cnt, emptyAsAll))
    }

    /**
     * Sets number.
     *
     * @param num Number.
     */
    def setNumber(num: Long): VisorStyledLabel = {
        val v = number(num)

        setValueAndTip(v, v)
    }

    /**
     * Sets number of unit specified (K, M, G). Tooltip contains value as-is.
     * This method is useful for long numbers where formatting for thousands
     * reduces readability.
     *
     * @param num Number to set.
     */
    def setBigNumber(num: Long, digits: Int = 1): VisorStyledLabel = {
        // The label shows the unit-scaled form, and the tooltip shows the full formatted number.
        setValueAndTip(bigNumber(num, digits), number(num))
    }

    /**
     * Sets memory with title.
     *
     * @param title Title.
     * @param mem Memory.
     * @param digits Number of fractional digits.
     */
    def setMemoryTitled(title: String, mem: Long, digits: Int = 1): VisorStyledLabel = {
        // A negative memory value means unknown.
        val v = if(mem < 0) "n/a" else kbMbGb(mem, digits)

        // The value is wrapped in the builder's bold markup, so title "Heap:" and "n/a" give
        // "Heap: {n/a:b}".
        setStyledText(title + " {%s:b}".format(v))
        setToolTipByTemplate(v)
    }

    /**
     * Sets memory.
     *
     * @param mem Memory.
     * @param digits Fractional part digits to show.
     */
    def setMemory(mem: Long, digits: Int = 1): VisorStyledLabel = {
        val v = if (mem < 0) "n/a" else kbMbGb(mem, digits)

        setValueAndTip(v, v)
    }

    /**
     * Sets percent value.
     *
     * @param p Value in `[0, 1)` boundary.
     * @param digits Fractional part digits to show.
     */
    def setPercent(p: Double, digits: Int = 1): VisorStyledLabel = {
        // The tooltip uses the percent form with its third argument set to true, and it is
        // inserted without escaping.
        setValueAndTip(percent(p, digits), percent(p, digits, true), false)
    }

    /**
     * Sets positive percent value where negative value means 'undefined'.
     *
     * @param p Value in `[0, 1)` boundary.
     * @param digits Fractional part digits to show.
     */
    def setPercentPositive(p: Double, digits: Int = 1): VisorStyledLabel = {
        // Negative input goes through setString, so both the text and the tooltip argument become
        // "n/a".
        if (p < 0) setString("n/a") else setPercent(p, digits)
    }

    /**
     * Sets formatted date as `yyyy-MM-dd, hh:mm:ss` and tip with time zone.
     *
     * @param t Time in milliseconds since January 1, 1970 GMT.
     *          See javadoc for `java.util.Date` for more information.
     *          Negative value will print 'n/a'.
     */
    def setYMDHMS(t: Long): VisorStyledLabel = {
        if (t < 0)
            setString("n/a")
        else
            // The label shows the date without the zone, and the tooltip shows the zoned form.
            setValueAndTip(ymdhms(t), ymdhmsz(t))
    }

    /**
     * Sets formatted date as `MMM dd, hh:mm:ss` and tip with time zone.
     *
     * @param t Time in milliseconds since January 1, 1970 GMT.
     *          See javadoc for `java.util.Date` for more information.
     *          Negative value will print 'n/a'.
     */
    def setMDHMS(t: Long): VisorStyledLabel = {
        if (t < 0)
            setString("n/a")
        else
            // Same scheme as setYMDHMS, with the shorter month-day format.
            setValueAndTip(mdhms(t), mdhmsz(t))
    }

    /**
     * Generic setter.
     *
     * @param v Value.
     */
    def setValue(v: Any) { setString(if (v == null) "n/a" else v.toString)  }

    /**
     * Addes compound border with background.
     *
     * @param br Border color.
     * @param bg Background color.
     */
    def highlight(br: Color, bg: Color): VisorStyledLabel = {
        // Swing labels are not opaque by default, so the background would not be painted without
        // this.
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
 * Companion object.
 */
object VisorStyledLabel {
    /**
     * Creates highlight border with given colors.
     *
     * @param br Border color.
     * @param bg Background color.
     */
    def createHighlightBorder(br: Color, bg: Color) = {
        // The rounded outer border draws the colors, and the inner empty border adds 5 pixels of
        // padding on the left and right.
        BorderFactory.createCompoundBorder(
            new VisorRoundedBorder(br, bg),
            BorderFactory.createEmptyBorder(0, 5, 0, 5)
        )
    }

    /**
     * Creates new Visor styled label with given styled text.
     *
     * @param txt Styled text to set.
     */
    def apply(txt: String): VisorStyledLabel = {
        assert(txt != null)

        val lb = new VisorStyledLabel()

        lb.setStyledText(txt)

        lb
    }

    /**
     * Creates new Visor styled label with given styled text and icon.
     *
     * @param txt Styled text to set.
     * @param ico Icon.
     */
    def apply(txt: String, ico: Icon): VisorStyledLabel = {
        assert(txt != null)
        assert(ico != null)

        val lb = new VisorStyledLabel()

        lb.setStyledText(txt)
        lb.setIcon(ico)

        lb
    }

    /**
     * Creates new Visor styled label with given styled text and tooltip.
     *
     * @param txt Styled text to set.
     * @param tip ToolTip to set.
     */
    def apply(txt: String, tip: String): VisorStyledLabel = {
        assert(txt != null)
        assert(tip != null)

        // The tip becomes both the template and the initial tooltip. setString then puts txt into
        // it when the tip contains "%s".
        val lb = new VisorStyledLabel(Some(tip))

        lb.setString(txt)

        lb
    }

    /**
     * Creates new Visor styled label with given icon.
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
     * Creates new Visor styled agenda label with given styled text and agenda header.
     *
     * @param t Styled text to set.
     * @param a Agenda string.
     */
    def agenda(t: String, a: String): VisorStyledLabel = {
        assert(t != null)
        assert(a != null)

        // The agenda part is shown in a smaller gray font after the main text, inside HTML.
        VisorStyledLabel("<html>" + t + "<font size=-2 color=#666666>" + a + "</font></html>")
    }

    /**
     * Creates new Visor styled agenda label with given agenda.
     *
     * @param a Agenda string.
     */
    def agenda(a: String): VisorStyledLabel = {
        // The main text is empty, so only the agenda is shown.
        agenda("", a)
    }
}
