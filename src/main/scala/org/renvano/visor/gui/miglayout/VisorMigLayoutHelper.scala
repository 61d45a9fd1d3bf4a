package org.renvano.visor.gui.miglayout

import java.awt.{Component, Container => JContainer}
import javax.swing.border.Border
import javax.swing.{JComponent, JPanel}

import net.miginfocom.layout.LayoutCallback
import net.miginfocom.swing.MigLayout
import org.renvano.visor.gui.common.{VisorAction, VisorNamedComponent, VisorButton, VisorDialogBanner, VisorSeparator}
import org.renvano.visor.gui.plaf.VisorTheme

import scala.xml.Elem

/**
 * Fluent API wrapper for [[http://www.miglayout.com/ MigLayout]] in Visor Swing applications. This wrapper doesn't
 * try to replace or supplant MigLayout's API - on the contrary, it is intended for easier and more consistent usage
 * of MigLayout.
 *
 * ==Some Specific Features==
 * Besides fluent API additional features were added to simplify MigLayout practical usage:
 * - Adding to panel more than one component with the same constraints.
 * - Adding to panel set of components as one sub-panel.
 * - [[VisorButton]]-specific methods.
 * - Methods for adding commonly used Visor components - dialogs banner and separator.
 */
sealed class VisorMigLayoutHelper[T <: JContainer](cont: T, lc: String, cc: String, rc: String = "") {
    assert(cont != null)

    // Layout manager; '↔' in column constraints stands for a 10 pixels gap.
    private val layout = new MigLayout(lc, cc.replace("↔", "10"), rc)

    // Set layout manager for this container.
    cont.setLayout(layout)

    /**
      * Adds panel item.
      *
      * @param mlh Nested helper.
      * @param item Item to add.
      */
    private def addPnlItem(mlh: VisorMigLayoutHelper[_], item: Any) {
        // Case order matters. A VisorNamedComponent is also a Component, so it must match first or
        // it would be added without its label.
        item match {
            case act: VisorAction ⇒ mlh.addButton(act)

            case comp: VisorNamedComponent ⇒ mlh.addNamed(comp)

            case comp: Component ⇒ mlh.add(comp)

            // Items of nested sequence are added to the same helper.
            case seq: Seq[_] ⇒  seq.foreach (child ⇒ addPnlItem(mlh, child))

            // Items of any other type are silently dropped, so a wrong item type makes no error
            // and leaves no trace in the panel.
            case _ ⇒ // No-op.
        }
    }

    /**
     * Adds a callback that the layout calls with the components' bounds before it applies them.
     *
     * @param callback Layout callback.
     */
    def addLayoutCallback(callback: LayoutCallback): VisorMigLayoutHelper[T] = {
        layout.addLayoutCallback(callback)

        this
    }

    /**
     * Adds component with MigLayout constraints.
     *
     * @param c Component to add.
     * @param const MigLayout's per component constraints describing how the component is managed within the layout.
     */
    def add(c: Component, const: String = ""): VisorMigLayoutHelper[T] = {
        assert(c != null)
        assert(const != null)

        cont.add(c, const)

        this
    }

    /**
      * Conditionally adds component with MigLayout constraints.
      *
      * @param cond Condition to control adding of the component.
      * @param c Component to add.
      * @param const MigLayout's per component constraints describing how the component is managed within the layout.
      */
    def addIf(cond: Boolean, c: => Component, const: String = ""): VisorMigLayoutHelper[T] = {
        // The component is passed by name, so it is only constructed when cond is true.
        if (cond) add(c, const) else this
    }

    /**
     * Adds component-constraints pair.
     *
     * @param t Component-constraints pair (tuple).
     */
    def add(t: (Component, String)): VisorMigLayoutHelper[T] = {
        add(t._1, t._2)
    }

    /**
     * Adds all given components with the same MigLayout constraints.
     *
     * @param comp Components to add.
     * @param const MigLayout's per component constraints describing how the component is managed within the layout.
     */
    def addAll(comp: Traversable[Component], const: String = ""): VisorMigLayoutHelper[T] = {
        assert(comp != null)

        comp.foreach(add(_, const))

        this
    }

    /**
     * Adds visor's fluent API components.
     *
     * @param named Visor's fluent API component.
     */
    def addNamed(named: VisorNamedComponent): VisorMigLayoutHelper[T] = {
        // The label is added first so it takes the cell before the component. With a two-column
        // layout, the label and its component form one row.
        add(named.nameLabel)
        add(named)

        this
    }

    /**
     * Adds visor's fluent API components.
     *
     * @param named Visor's fluent API component.
     * @param namedConst MigLayout's per component constraints describing how the component is managed within the layout.
     */
    def addNamed(named: VisorNamedComponent, namedConst: String): VisorMigLayoutHelper[T] = {
        add(named.nameLabel)
        add(named, namedConst)

        this
    }

    /**
     * Adds visor's fluent API components.
     *
     * @param named Visor's fluent API component.
     * @param lblConst MigLayout's per component constraints for label.
     * @param namedConst MigLayout's per component constraints describing how the component is managed within the layout.
     */
    def addNamed(named: VisorNamedComponent, lblConst: String, namedConst: String):
        VisorMigLayoutHelper[T] = {
        add(named.nameLabel, lblConst)
        add(named, namedConst)

        this
    }

    /**
     * Adds separator on the new line with spanning and growing.
     *
     * @param h Height of the separator.
     */
    def addSeparator(h: Int = 25): VisorMigLayoutHelper[T] = {
        // "newline" and "wrap" put the separator on a row of its own. "h %d!" pins the height,
        // e.g. h = 25 gives "h 25!".
        add(new VisorSeparator, "newline, spanx, grow, h %d!, wrap" format h)

        this
    }

    /**
     * Adds Visor's standard dialog's banner.
     *
     * @param icon Banner's icon code.
     * @param line1 Bold string for the line #1.
     * @param line2 Regular string for the line #2.
     * @param line2Tip Optional tooltip for line #2.
     */
    def addBanner(icon: String, line1: String, line2: String, line2Tip: Option[Elem] = None):
        VisorMigLayoutHelper[T] = {
        add(new VisorDialogBanner(icon, line1, line2), "north")

        this
    }

    /**
     * Adds button.
     *
     * @param act Action.
     * @param wGap Horizontal gap for this button.
     * @param showHotKey Whether to show hot key of the action.
     */
    def addButton(act: VisorAction, wGap: Int = VisorTheme.BUTTON_DFLT_GAPX, showHotKey: Boolean = false): VisorMigLayoutHelper[T] = {
        add(VisorButton(act, wGap, showHotKey = showHotKey))

        this
    }

    /**
     * Same as addButton, but with a tighter default gap of 5 instead of 9.
     */
    def addToolbarButton(act: VisorAction, wGap: Int = 5, showHotKey: Boolean = false) = addButton(act, wGap, showHotKey)

    /**
     * Adds button.
     *
     * @param act Action.
     * @param btnConst MigLayout's per component constraints.
     */
    def addButton(act: VisorAction, btnConst: String): VisorMigLayoutHelper[T] = {
        add(VisorButton(act), btnConst)

        this
    }

    /**
     * Add panel of buttons represented by given actions.
     *
     * @param cc Column constraints for button panel.
     * @param const Button panel's constraints.
     * @param btns Buttons actions.
     */
    def addButtonsPanel(cc: String, const: String, btns: VisorAction*): VisorMigLayoutHelper[T] = {
        assert(cc != null)
        assert(cc.nonEmpty)
        assert(const != null)
        assert(btns != null)
        assert(btns.nonEmpty)

        // Zero insets keep the nested panel's buttons aligned with the outer layout's edges.
        val pnl = VisorMigLayoutHelper(new JPanel(), "ins 0", cc)

        // With const "gap 10", the result is "gap 10, spanx, w pref!, center". With a blank const,
        // no leading comma is produced. The panel spans all columns and keeps its preferred width.
        // The return value of add is this helper.
        add(
            pnl.addAll(btns.map(VisorButton(_))).container,

            (if (const.trim.nonEmpty) const + ", " else "") + "spanx, w pref!, center")
    }

    /**
     * Add panel of buttons represented by given actions.
     *
     * @param cc Column constraints for button panel.
     * @param btns Buttons actions.
     */
    def addButtonsPanel(cc: String, btns: VisorAction*): VisorMigLayoutHelper[T] = {
        addButtonsPanel(cc, "", btns: _*)
    }

    /**
     * Adds a panel with sub-items.
     *
     * @param cc Column constraints for sub-panel.
     * @param items Sub-panel items. Can be Visor's action (for a button), a component or a [[Seq]] of thereof - recursively.
     */
    def addPanel(cc: String, items: Any*): VisorMigLayoutHelper[T] = {
        assert(cc != null)
        assert(cc.nonEmpty)
        assert(items != null)
        assert(items.nonEmpty)

        // Nested Seqs are flattened into this one sub-panel, not into further panels. The
        // sub-panel is added with no constraints.
        val mlh = VisorMigLayoutHelper(new JPanel, "ins 0", cc)

        for (item <- items)
            addPnlItem(mlh, item)

        add(mlh.container)
    }

    /**
     * Sets given border for this container. Container *must* be a [[JComponent]].
     *
     * @param brd Border to set on this container.
     */
    def setBorder(brd: Border): VisorMigLayoutHelper[T] = {
        // Without assertions enabled, a non-JComponent container fails at the cast below with a
        // ClassCastException.
        assert(cont.isInstanceOf[JComponent])

        cont.asInstanceOf[JComponent].setBorder(brd)

        this
    }

    /**
     * Sets Visor's standard titled border for this container. Container *must* be a [[JComponent]].
     *
     * @param title Title for the border.
     */
    def titledBorder(title: String): VisorMigLayoutHelper[T] = {
        setBorder(VisorTheme.titledBorder(title))
    }

    /**
     * This helper's container.
     */
    def container = cont
}

/**
 * Companion object.
 */
object VisorMigLayoutHelper {
    /**
     * Creates new helper with given MigLayout constraints.
     *
     * @param cont Container to use.
     * @param lc Layout constraints.
     * @param cc Columns constraints.
     * @param rc Rows constraints.
     */
    def apply[T <: JContainer](cont: T, lc: String, cc: String, rc: String = ""): VisorMigLayoutHelper[T] = {
        // Building the helper sets a new MigLayout on cont, replacing whatever layout manager it
        // had.
        new VisorMigLayoutHelper(cont, lc, cc, rc)
    }

    /**
     * Creates new helper with zero insets and no other constraints.
     *
     * @param cont Container to use.
     */
    def apply[T <: JContainer](cont: T): VisorMigLayoutHelper[T] = {
        // Empty column constraints here are allowed. Only addPanel and addButtonsPanel require
        // non-empty cc.
        new VisorMigLayoutHelper(cont, "ins 0", "", "")
    }

    /**
     * Creates new helper and panel with given MigLayout constraints.
     *
     * @param lc Layout constraints.
     * @param cc Columns constraints.
     * @param rc Rows constraints.
     */
    def apply(lc: String, cc: String, rc: String): VisorMigLayoutHelper[JPanel] = {
        new VisorMigLayoutHelper(new JPanel(), lc, cc, rc)
    }

    /**
     * Creates new helper and panel with given MigLayout constraints.
     *
     * @param lc Layout constraints.
     * @param cc Columns constraints.
     */
    def apply(lc: String, cc: String): VisorMigLayoutHelper[JPanel] = {
        new VisorMigLayoutHelper(new JPanel(), lc, cc, "")
    }

    /**
     * Creates new helper and panel with zero insets and no other MigLayout constraints.
     */
    def apply(): VisorMigLayoutHelper[JPanel] = {
        new VisorMigLayoutHelper(new JPanel(), "ins 0", "", "")
    }
}
