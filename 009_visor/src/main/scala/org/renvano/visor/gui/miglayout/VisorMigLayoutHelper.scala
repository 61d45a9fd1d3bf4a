/*
 * Wraps an AWT container and, as soon as it is built, installs on it a MigLayout made from the
 * given layout, column and row constraints. The add methods return the helper, so a whole layout
 * can be written as one chained expression. Every add variant ends in the same `add(c, const)`,
 * which checks its arguments and calls `cont.add`. The companion object builds helpers and has a
 * shorthand that uses "ins 0" and empty constraints. `container` returns the wrapped object when
 * the layout is finished.
 */
package org.renvano.visor.gui.miglayout

import java.awt.Container
import javax.swing.JComponent
import javax.swing.border.Border

import org.renvano.visor.gui.common.VisorSeparator
import net.miginfocom.layout.LayoutCallback
import net.miginfocom.swing.MigLayout

/**
 * Helper for [[net.miginfocom.swing.MigLayout]] class.
 *
 * @param cont Container to wrap.
 * @param lc The Layout Constraints. The Layout Constraints may not be null.
 * @param cc The default component constraints, may not be null.
 * @param rc The default rows (and columns) constraints. May be null, but then you might as well use
 *           the JPanel constructor without MigLayout.
 */
sealed class VisorMigLayoutHelper[T <: Container](
    cont: T,
    lc: String,
    cc: String,
    rc: String = "") {
    assert(cont != null)

    /** Layout set on the wrapped container. */
    val layout = new MigLayout(lc, cc, rc)

    // This runs in the constructor, so creating a helper replaces any layout manager the container
    // already had.
    cont.setLayout(layout)

    /**
     * Add component.
     *
     * @param c Component to add.
     * @param const The constraints to be applied, or `null`.
     */
    def add(c: java.awt.Component, const: String = ""): VisorMigLayoutHelper[T] = {
        assert(c != null)
        // An empty string means no constraints, while null is rejected here.
        assert(const != null)

        cont.add(c, const)

        this
    }

    /**
     * Add component only if condition holds.
     *
     * @param cond Condition.
     * @param c Component to add, evaluated only when condition holds.
     * @param const The constraints to be applied.
     */
    def addIf(cond: Boolean, c: => java.awt.Component, const: String = ""): VisorMigLayoutHelper[T] = {
        // `c` is a by-name parameter, so the component is never built when `cond` is false, and
        // the helper is returned unchanged.
        if (cond) add(c, const) else this
    }
    
    /**
     * Helper method to add component.
     *
     * @param t Pair of component and constraints.
     */
    def add(t: (java.awt.Component, String)): VisorMigLayoutHelper[T] =
        // This lets a (component, constraints) tuple be passed as one argument.
        add(t._1, t._2)

    /**
     * Add collection of component with same constraints.
     *
     * @param comp Collection of component to add.
     * @param const The constraints to be applied, or `null`.
     */
    def addAll(comp: Traversable[java.awt.Component], const: String = ""): VisorMigLayoutHelper[T] = {
        assert(comp != null)

        // Every element goes through the single `add`, so they all get the same constraints, and a
        // null element fails that method's assertion.
        comp.foreach(add(_, const))

        this
    }

    /**
     * Add separator.
     *
     * @param h Separator's height.
     */
    def addSeparator(h: Int = 25): VisorMigLayoutHelper[T] = {
        // With the default h of 25 the constraint is "spanx, grow, h 25!, wrap". The separator
        // spans all columns, has its height fixed at 25, and the next component starts a new row.
        add(new VisorSeparator(), "spanx, grow, h %d!, wrap".format(h))

        this
    }

    /**
Layout Callback is notified when the components final bounds have been
calculated but before the have been applied to the components.
It can be used to override the original values.
     * @param callback LayoutCallback
     */
    def addLayoutCallback(callback: LayoutCallback): VisorMigLayoutHelper[T] = {
        // The callback is registered on the layout created in the constructor, and it works only
        // while that layout stays on the container.
        layout.addLayoutCallback(callback)

        this
    }

    /**
     * Helper method to set border.
     *
     * @param brd The border.
     */
    def setBorder(brd: Border): VisorMigLayoutHelper[T] = {
        // Only a `JComponent` has a border. Any other container fails this assertion, or fails the
        // cast when assertions are off.
        assert(cont.isInstanceOf[JComponent])

        cont.asInstanceOf[JComponent].setBorder(brd)

        this
    }

    /**
     * Get wrapped container.
     */
    def container: T = cont
}

object VisorMigLayoutHelper {
    /**
     * Creates new wrapper.
     *
     * @param cont Container to wrap.
     * @param lc The Layout Constraints. The Layout Constraints may not be null.
     * @param cc The default component constraints, may not be null.
     * @param rc The default rows (and columns) constraints. May be null, but then you might as well use
     *           the JPanel constructor without MigLayout.
     */
    def apply[T <: Container](cont: T, lc: String, cc: String, rc: String = "") =
        // The optional row constraints default to an empty string.
        new VisorMigLayoutHelper[T](cont, lc, cc, rc)

    /**
     * Creates new wrapper. This method uses "ins 0" Layout Constraint.
     *
     * @param cont Container to wrap.
     */
    def apply[T <: Container](cont: T) = new VisorMigLayoutHelper(cont, "ins 0", "", "")
}
