/*
 * Links two master panels so that the filtered items of one drive the other, and lets the user
 * swap which panel is the master. Each VisorMasterPanel is an observer, firing filtered items to a
 * set of related listeners and to one detail listener, and also a listener that reacts to the
 * other panel. A swap flips a toggle, calls switch() on both panels, and moves the single detail
 * slot so that only the current master sends onMasterChanged. Related links, added once in
 * constructors, keep onRelatedChanged flowing both ways. The wrapped and complex panels forward
 * these calls to inner components so they can stand in for a plain master panel.
 */
package org.renvano.visor.gui.common

import java.awt.event.ActionEvent
import java.awt.{Component, BorderLayout}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Panel to display two VisorMasterPanels in "dependant" mode.
 */
class VisorMasterDetailPanel[T, B](
    var top: VisorMasterPanel[T, B] with Component,
    var bottom: VisorMasterPanel[B, T] with Component
) extends VisorPanel {
    // With assertions enabled, construction fails at once if either panel is missing, before any
    // links are made.
    assert(top != null)
    assert(bottom != null)

    // Panel toggler flag.
    @volatile private[this] var toggle = false

    // Add relations between top and bottom panels.
    top.addRelated(bottom)
    // Related links are mutual and are never removed here, so each panel always gets
    // onRelatedChanged from the other whichever one is master; only the detail link moves on a
    // switch.
    bottom.addRelated(top)

    /**
     * Layout components.
     * Can be overridden by subclasses.
     */
    protected def layoutComponents(master: Component, detail: Component) {
        // This runs on every switch after removeAll, so it installs a fresh layout and adds both
        // components again in the new order.
        setLayout(new BorderLayout())

        add(master, BorderLayout.NORTH)
        add(detail, BorderLayout.SOUTH)
    }

    /**
     * Switch panels.
     */
    protected def switchPanel() {
        // The toggle starts false, so the first call sets it to true and lays out top as master.
        // This class never calls switchPanel itself, so nothing is shown and no detail link exists
        // until a subclass or caller does.
        toggle = !toggle

        // Clears all children so that layoutComponents starts from an empty container, including
        // subclass layouts that add extra components such as a button.
        removeAll()

        // Both panels are told to switch before the new layout is built, so they can change their
        // display for their new role.
        top.switch()
        bottom.switch()

        // Normal order.
        if (toggle) {
            layoutComponents(top, bottom)

            // addDetail replaces the single detail slot, and removeDetail clears the other panel's
            // slot whatever it is passed, so after each switch exactly one panel forwards
            // onMasterChanged.
            top.addDetail(bottom)
            bottom.removeDetail(top)
        }
        else {
            layoutComponents(bottom, top)

            bottom.addDetail(top)
            top.removeDetail(bottom)
        }

        // Needed after changing the children, so that Swing lays out and redraws the new order.
        revalidate()
        repaint()
    }
}

/**
 * Split panel to display two VisorMasterPanels in "dependant" mode.
 */
class VisorMasterDetailSplitPanel[T, B](
    top: VisorMasterPanel[T, B] with Component,
    minTopHeight: Int,
    bottom: VisorMasterPanel[B, T] with Component,
    minBottomHeight: Int,
    switchTooltip: String
) {
    // Same precondition as the non-split panel: both panels must be present.
    assert(top != null)
    assert(bottom != null)

    // Add relations between top and bottom panels.
    top.addRelated(bottom)
    bottom.addRelated(top)

    // Panel toggler flag.
    @volatile private[this] var toggle = false

    // Runs during construction before switchAct and container exist; it only uses toggle, top and
    // bottom, which are already set. The first call leaves toggle true, so top starts as master.
    switchListeners()

    // Switch action.
    private[this] val switchAct = VisorAction("Switch", switchTooltip, "sort_up_down", body = (_: ActionEvent) => switchPanel())

    /**
     * Switch panels.
     */
    def switchPanel() {
        // The pane order in the split container is swapped first, and then the listeners follow,
        // so the visual position and the detail direction stay in step.
        container.switch()

        switchListeners()
    }

    /**
     * Switch listeners between panels.
     */
    protected def switchListeners() {
        // When toggle is true, top drives bottom through the detail slot; when it is false, bottom
        // drives top.
        toggle = !toggle

        top.switch()
        bottom.switch()

        // Normal order.
        if (toggle) {
            top.addDetail(bottom)
            bottom.removeDetail(top)
        }
        else {
            bottom.addDetail(top)
            top.removeDetail(bottom)
        }
    }

    /**
     * This must come after switchAct is initialised, because Scala runs field initialisers in
     * order and an earlier reference would see null; switchPanel is only reachable through the
     * action after this point.
     */
    val container = new VisorActionSplitPane(switchAct)
    container.addPane(top, minTopHeight)
    container.addPane(bottom, minBottomHeight)
}

/**
 * Interface for all panels with master table.
 *
 * @tparam M Type of master data items.
 */
trait VisorMasterPanelListener[M] extends VisorRelatedPanelListener[M] {
    /**
     * Related panel changed master.
     *
     * @param related Related master.
     */
    override def onRelatedChanged(related: Seq[M]) {}

    /**
     * Switch panel display.
     */
    def switch() {}

    /**
     * Called when master changed.
     *
     * @param masters Available masters.
     */
    def onMasterChanged(masters: Seq[M])
}

/**
 * Interface for all panels with related items.
 *
 * @tparam R Type of related items.
 */
trait VisorRelatedPanelListener[R] {
    /**
     * Listener callback.
     *
     * @param related Related items.
     */
    def onRelatedChanged(related: Seq[R])
}

/**
 * Interface for all panels with related items.
 *
 * @tparam R Type of related items.
 */
trait VisorRelatedPanelObserver[R] {
    /** Listeners for items changes. */
    @volatile private var lsnrs = Set.empty[VisorRelatedPanelListener[R]]

    /**
     * Add items listener.
     *
     * @param lsnr Items listener to add.
     */
    def addRelated(lsnr: VisorRelatedPanelListener[R]) {
        // The immutable Set is replaced, not mutated, so a fireFiltered already iterating the old
        // set is not disturbed; adding the same listener twice keeps one entry.
        lsnrs += lsnr
    }

    /**
     * Remove items listener.
     *
     * @param lsnr Items listener to remove.
     */
    def removeRelated(lsnr: VisorRelatedPanelListener[R]) {
        // Removing a listener that was never added leaves the set unchanged.
        lsnrs -= lsnr
    }

    /**
     * Notify listeners.
     *
     * @param items Filtered items.
     */
    protected def fireFiltered(items: Seq[R]) {
        // Every registered listener gets the same items, in Set iteration order, which is not
        // guaranteed.
        lsnrs.foreach(_.onRelatedChanged(items))
    }
}

/**
 * Interface for all panels with related items.
 *
 * @tparam F Type of related items from first panel.
 * @tparam S Type of related items from second panel.
 */
trait VisorRelatedPanelListener2[F, S] {
    /**
     * Listener callback.
     *
     * @param first Related items from first panel.
     * @param second Related items from second panel.
     */
    def onRelatedChanged(first: Seq[F], second: Seq[S])
}

/**
 * Interface for all panels with related items.
 *
 * @tparam F Type of related items from first panel.
 * @tparam S Type of related items from second panel.
 */
trait VisorRelatedPanelObserver2[F, S] {
    /** Listeners for items changes. */
    @volatile private var lsnrs = Set.empty[VisorRelatedPanelListener2[F, S]]

    /**
     * Add items listener.
     *
     * @param lsnr Items listener to add.
     */
    def addRelated(lsnr: VisorRelatedPanelListener2[F, S]) {
        // Same replace-the-set scheme as the single-type observer, so duplicate adds collapse to
        // one entry.
        lsnrs += lsnr
    }

    /**
     * Remove items listener.
     *
     * @param lsnr Items listener to remove.
     */
    def removeRelated(lsnr: VisorRelatedPanelListener2[F, S]) {
        lsnrs -= lsnr
    }

    /**
     * Notify listeners.
     *
     * @param first Filtered items from first panel.
     * @param second Filtered items from second panel.
     */
    protected def fireFiltered(first: Seq[F], second: Seq[S]) {
        // Both sequences are passed together in one callback, so a listener sees the first and
        // second panels' items as a pair.
        lsnrs.foreach(_.onRelatedChanged(first, second))
    }
}

/**
 * Interface for all panels with master table.
 *
 * @tparam M Type of master item.
 */
trait VisorMasterPanelObserver[M] extends VisorRelatedPanelObserver[M] {
    /** Detail panel listener. */
    @volatile private var detail: Option[VisorMasterPanelListener[M]] = Option.empty

    /**
     * Add detail listener.
     *
     * @param lsnr Detail panel listener to add.
     */
    private[common] def addDetail(lsnr: VisorMasterPanelListener[M]) {
        // Only one detail listener is held, so a new one silently replaces any previous one.
        detail = Some(lsnr)
    }

    /**
     * Remove detail listener.
     *
     * @param lsnr Detail panel listener to remove.
     */
    private[common] def removeDetail(lsnr: VisorMasterPanelListener[M]) {
        // Clears the slot without comparing against the argument.
        detail = None
    }

    /**
     * Notify related listeners and detail listener.
     *
     * @param parents Filtered parents.
     */
    override protected def fireFiltered(parents: Seq[M]) {
        // Related listeners are notified first, then the detail listener if one is set; with no
        // detail, only onRelatedChanged calls happen.
        super.fireFiltered(parents)

        detail.foreach(_.onMasterChanged(parents))
    }
}

/**
 * Interface for all panels with master table.
 *
 * @tparam D Type of detail items.
 * @tparam M Type of master items.
 */
trait VisorMasterPanel[D, M]
    extends VisorMasterPanelObserver[M]
    with VisorMasterPanelListener[D]

/**
 * Panel to display two VisorMasterPanels in "dependant" mode with switch button between them.
 */
class VisorToggleButtonPanel[T, B](
    top: VisorMasterPanel[T, B] with Component,
    bottom: VisorMasterPanel[B, T] with Component,
    switchTooltip: String
) extends VisorMasterDetailPanel[T, B](top, bottom) {
    /** Switch panel button. */
    private[this] val btn = VisorButton(VisorAction("Switch", switchTooltip, "sort_up_down", body = (_: ActionEvent) => switchPanel()))

    // Called once at construction so that the panel is laid out with top as master, and the button
    // is added between the two panels; btn is initialised above, so it is ready here.
    switchPanel()

    /**
     * Layout components.
     */
    override def layoutComponents(master: Component, detail: Component) {
        // Three stacked rows: master and detail grow to fill the space, with a fixed button row
        // between them and a gap of 15 on each side; the button is held at its preferred width.
        VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[fill,grow]15[]15[fill,grow]")
            .add(master)
            .add(btn, "w pref!")
            .add(detail)
    }
}

/**
 * Complex panel that wraps other panel and detail component.
 *
 * @param wrapped Panel that will be wrapped to complex.
 * @param detail Visual component that represents details for wrapped panel.
 * @tparam P Type of parent data items.
 * @tparam C Type of child data items.
 */
class VisorMasterWrappedPanel[P, C](
    wrapped: VisorMasterPanel[P, C] with Component,
    detail: Component)
    extends VisorPanel with VisorMasterPanel[P, C] {
    // The wrapped panel sits above the extra detail component, and both grow.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[fill,grow]5[fill,grow]")
        .add(wrapped)
        .add(detail)

    // Delegate other methods to wrapped panel.
    override def addRelated(related: VisorRelatedPanelListener[C]) { wrapped.addRelated(related) }
    /**
     * Links are forwarded so that the wrapped panel, which actually fires filtered items, holds
     * them; the extra detail component only adds display.
     */
    override def addDetail(detail: VisorMasterPanelListener[C]) { wrapped.addDetail(detail) }
    override def removeDetail(detail: VisorMasterPanelListener[C]) { wrapped.removeDetail(detail) }
    /**
     * Incoming master changes go straight to the wrapped panel.
     */
    @impl def onMasterChanged(parents: Seq[P]) { wrapped.onMasterChanged(parents) }
    override def switch() { wrapped.switch() }
    override def onRelatedChanged(parents: Seq[P]) { wrapped.onRelatedChanged(parents) }
}

/**
 * Complex panel that combines master listener panel and master observer panel.
 *
 * @param top Top panel.
 * @param bottom Bottom panel.
 * @tparam P Type of parent data items.
 * @tparam C Type of child data items.
 */
class VisorMasterComplexPanel[P, C](
    top: VisorMasterPanelListener[P] with Component,
    bottom: VisorMasterPanelObserver[C] with Component)
    extends VisorPanel with VisorMasterPanel[P, C] {
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[fill,grow]5[fill,grow]")
        .add(top)
        .add(bottom)

    // Delegate other methods to top and bottom panels.
    override def addRelated(related: VisorRelatedPanelListener[C]) { bottom.addRelated(related) }
    /**
     * Outgoing links go to bottom, which fires C items, while incoming calls go to top, which
     * takes P items, so the pair acts as one panel with P in and C out.
     */
    override def addDetail(detail: VisorMasterPanelListener[C]) { bottom.addDetail(detail) }
    override def removeDetail(detail: VisorMasterPanelListener[C]) { bottom.removeDetail(detail) }
    @impl def onMasterChanged(parents: Seq[P]) { top.onMasterChanged(parents) }
    override def switch() { top.switch() }
    override def onRelatedChanged(parents: Seq[P]) { top.onRelatedChanged(parents) }
}
