package org.renvano.visor.gui.miglayout

import java.awt._
import javax.swing._
import javax.swing.border.Border
import net.miginfocom.layout.LayoutCallback
import net.miginfocom.swing.MigLayout
import org.renvano.visor.gui.common.{VisorNamedComponent, VisorSeparator}

/**
 * ==MigLayout Helper==
 * Helper working with MigLayout.
 */
sealed class VisorMigLayoutHelper[T <: Container](cont: T, lc: String, cc: String, rc: String = "") {
    // Checked before setLayout below, so a null container fails here with a plain assertion rather
    // than inside Swing.
    assert(cont != null)

    /** MigLayout instance. */
    val layout = new MigLayout(lc, cc, rc)

    // The layout is installed at construction, so every later add goes through this MigLayout and
    // is placed by its constraint string.
    cont.setLayout(layout)

    /**
     * Add component.
     *
     * @param c Component to add.
     * @param const MigLayout component constraint.
     */
    def add(c: Component, const: String = ""): VisorMigLayoutHelper[T] = {
        assert(c != null)
        assert(const != null)

        cont.add(c, const)

        // Returning this lets adds be chained, as the debug frame does.
        this
    }

    /**
     * Add component if condition is `true`.
     *
     * @param cond If `true` - component will be added otherwise - nothing happens.
     * @param c Component to add.
     * @param const MigLayout component constraint.
     */
    def addIf(cond: Boolean, c: => Component, const: String = ""): VisorMigLayoutHelper[T] = {
        // The component parameter is by-name, so it is only built when cond is true; otherwise
        // nothing is created or added.
        if (cond)
            add(c, const)

        this
    }

    /**
      * Add component in tuple form.
      *
      * @param t Tuple of component to add and its MigLayout constraint.
      */
    def add(t: (Component, String)): VisorMigLayoutHelper[T] = {
        add(t._1, t._2)
    }

    /**
     * Add traversable of components.
     *
     * @param comp Traversable of components to add.
     * @param const MigLayout component constraint.
     */
    def addAll(comp: Traversable[Component], const: String = ""): VisorMigLayoutHelper[T] = {
        assert(comp != null)

        // Every element gets the same constraint; an empty traversable adds nothing.
        comp foreach(add(_, const))

        this
    }

    /**
      * Adds named component.
      *
      * @param named Named component to add.
      */
    def addNamed(named: VisorNamedComponent) = {
        // The label is added first so it takes the cell before the component in flow order.
        add(named.nameLabel())
        add(named)
    }

    /**
     * Adds separator.
     *
     * @param h Separator height in logical units (default is `25`).
     */
    def addSeparator(h: Int = 25): VisorMigLayoutHelper[T] = {
        // With h = 25 this gives "spanx, grow, h 25!, wrap": the separator spans the whole row at
        // a fixed height of 25, and the next component starts a new row.
        add(new VisorSeparator(), "spanx, grow, h %d!, wrap".format(h))

        this
    }


    /**
     * Adds callback.
     *
     * @param callback Callback to add.
     */
    def addLayoutCallback(callback: LayoutCallback): VisorMigLayoutHelper[T] = {
        layout.addLayoutCallback(callback)

        this
    }

    /**
     * Sets border.
     *
     * @param brd Border.
     */
    def setBorder(brd: Border): VisorMigLayoutHelper[T] = {
        // Only JComponent has setBorder; a plain Container would fail the cast below.
        assert(cont.isInstanceOf[JComponent])

        cont.asInstanceOf[JComponent].setBorder(brd)

        this
    }

    /**
     * Returns container (known type).
     */
    def container: T = {
        cont
    }
}

/**
 * Companion object.
 */
object VisorMigLayoutHelper {
    /**
     * Creates new helper from given panel with given layout constraints.
     */
    def apply[T <: Container](cont: T, lc: String, cc: String, rc: String = "") = {
        new VisorMigLayoutHelper[T](cont, lc, cc, rc)
    }

    /**
     * Creates new helper from given panel with default constraints.
     */
    def apply[T <: Container](cont: T) = {
        // "ins 0" leaves no inset between the container edge and its components.
        new VisorMigLayoutHelper[T](cont, "ins 0", "", "")
    }
}
