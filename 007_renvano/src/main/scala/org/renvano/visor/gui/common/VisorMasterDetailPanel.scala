/*
 * Lets two master panels share a split pane, where one drives the other as its detail and a button
 * swaps the two roles. Each panel publishes changes to its own items in two ways: to a set of
 * related listeners through onRelatedChanged, and then to a single detail listener through
 * onMasterChanged. The split panel makes each panel a related listener of the other once. On every
 * switch it moves the detail link to the other panel and calls switch() on the new master. The
 * wrapped panel stacks a master above another component and passes every registration and
 * notification on to the inner master.
 */
package org.renvano.visor.gui.common

import java.awt.Component
import java.awt.event.ActionEvent

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import scala.xml.Elem

/**
 * Implementation for `2 x VisorSimplePanel` with ability to switch them.
 *
 * @param top Top panel.
 * @param bottom Bottom panel.
 */
class VisorMasterDetailSplitPanel[T, B](
    top: VisorMasterPanel[T, B] with Component,
    minTopHeight: Int,
    bottom: VisorMasterPanel[B, T] with Component,
    minBottomHeight: Int,
    switchTooltip: Elem) {
    assert(top != null)
    assert(bottom != null)

    // Each panel stays a related listener of the other for the split panel's lifetime, because
    // only the detail link is moved by switching.
    top.addRelated(bottom)
    bottom.addRelated(top)

    // Toggle flag to switch listeners between top and bottom panels.
    @volatile private[this] var toggle = false

    // switchListeners touches only the panels, so it can run before switchAct and container exist.
    // It takes toggle from false to true, so the top panel starts as master with bottom as its
    // detail.
    switchListeners()

    private[this] val switchAct = VisorAction(
        "Switch",
        switchTooltip,
        "sort_up_down",
        act = (ae: ActionEvent) => {
            switchPanel()
        }
    )

    // Container before content.
    val container = new VisorActionSplitPane(switchAct)

    container.addPane(top, minTopHeight)
    container.addPane(bottom, minBottomHeight)

    /**
     * Switch panels.
     */
    def switchPanel() {
            // Roles are flipped before the container swaps the panes, so the new master has
            // already received switch().
            switchListeners()
            container.switch()
    }

    /**
     * Switch listeners between master-detail panels.
     */
    protected def switchListeners() {
        // The roles alternate on each call. The constructor's call sets toggle to true, so top
        // drives bottom. The first switchPanel sets it to false, so bottom drives top, and the
        // next call reverses that again.
        toggle = !toggle

        if (toggle) {
            // The old link is cleared before the new one is set. removeDetail drops whatever
            // detail the panel holds, whichever panel is passed.
            bottom.removeDetail(top)
            top.addDetail(bottom)
            top.switch()
        }
        else {
            top.removeDetail(bottom)
            bottom.addDetail(top)
            bottom.switch()
        }
    }
}

/**
 * Base interface for Visor GUI master panel listener.
 */
trait VisorMasterPanelListener[M] extends VisorRelatedPanelListener[M] {
    /**
     * Visor panel change notification callback.
     *
     * @param related Changes items.
     */
    override def onRelatedChanged(related: Seq[M]) {
        // No-op.
    }

    /**
     * Switch panel.
     */
    def switch() {
        // No-op.
    }

    /**
     * Master panel change notification callback.
     *
     * @param masters Changes items.
     */
    def onMasterChanged(masters: Seq[M])
}

/**
 * Base interface for all Visor GUI entity panels support change observation.
 */
trait VisorRelatedPanelObserver[R] {
    /**
     * The set is immutable and held in a volatile var, so add and remove replace the whole set.
     * fireFiltered therefore walks the set as it was when read, and adding a listener that is
     * already present changes nothing.
     */
    @volatile private var lsnrs = Set.empty[VisorRelatedPanelListener[R]]

    /**
     * Adds panel's listeners.
     *
     * @param lsnr Changed item listener.
     */
    def addRelated(lsnr: VisorRelatedPanelListener[R]*) {
        lsnrs ++= lsnr
    }

    /**
     * Removes panel's filtered listener.
     *
     * @param lsnr Changed items listener.
     */
    def removeRelated(lsnr: VisorRelatedPanelListener[R]*) {
        lsnrs --= lsnr
    }

    /**
     * Notify listeners.
     *
     * @param items Changed items.
     */
    protected def fireFiltered(items: Seq[R]) {
        lsnrs.foreach(_.onRelatedChanged(items))
    }
}

/**
 * Base interface for all Visor GUI entity panels support change observation.
 */
trait VisorRelatedPanelObserver2[F, S] {
    /**
     * This uses the same set-replacing scheme as the single-type observer, but each listener
     * receives both item sequences in one call.
     */
    @volatile private var lsnrs = Set.empty[VisorRelatedPanelListener2[F, S]]

    /**
     * Adds panel's listeners.
     *
     * @param lsnr Changed item listener.
     */
    def addRelated(lsnr: VisorRelatedPanelListener2[F, S]) {
        lsnrs += lsnr
    }

    /**
     * Removes panel's filtered listener.
     *
     * @param lsnr Changed items listener.
     */
    def removeRelated(lsnr: VisorRelatedPanelListener2[F, S]) {
        lsnrs -= lsnr
    }

    /**
     * Notify listeners.
     *
     * @param first Changed items.
     * @param second Changed items.
     */
    protected def fireFiltered(first: Seq[F], second: Seq[S]) {
        lsnrs.foreach(_.onRelatedChanged(first, second))
    }
}

/**
 * Base interface for all Visor GUI entity panels support change observation of master and detail panels.
 */
trait VisorMasterPanelObserver[M] extends VisorRelatedPanelObserver[M] {
    /** Listener for master panel if any. */
    @volatile private var detail: Option[VisorMasterPanelListener[M]] = Option.empty

    /**
     * Setup detail panel.
     *
     * @param lsnr Parent.
     */
    private[common] def addDetail(lsnr: VisorMasterPanelListener[M]) {
        // Only one detail is kept, so a second addDetail replaces the first.
        detail = Some(lsnr)
    }

    /**
     * Clear detail panel.
     *
     * @param lsnr detail panel content listener to remove.
     */
    private[common] def removeDetail(lsnr: VisorMasterPanelListener[M]) {
        // The detail is cleared unconditionally, because lsnr is never compared with the current
        // detail.
        detail = None
    }

    /**
     * Notify listeners.
     *
     * @param parents Changes items.
     */
    protected override def fireFiltered(parents: Seq[M]) {
        // Related listeners are notified first, and then the detail listener, if one is set,
        // receives the same items through onMasterChanged.
        super.fireFiltered(parents)

        detail.foreach(_.onMasterChanged(parents))
    }
}

/**
 * GUI wrapped panel.
 *
 * @param wrapped Wrapped panel.
 * @param detail Detail panel.
 * @tparam P Wrapped panel type.
 * @tparam C Detail panel type.
 */
class VisorMasterWrappedPanel[P, C](
    wrapped: VisorMasterPanel[P, C] with Component,
    detail: Component
) extends VisorPanel with VisorMasterPanel[P, C] {
    // There is one column with no insets: wrapped sits in the first row and detail in the second,
    // and both rows fill and grow with a 5-pixel gap between them.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[fill,grow]5[fill,grow]")
        .add(wrapped)
        .add(detail)

    /** @inheritdoc */
    override def addRelated(related: VisorRelatedPanelListener[C]*) {
        // Registrations go to the inner panel, so notifications come from its fireFiltered. The
        // wrapper's own inherited listener set and detail are never filled.
        wrapped.addRelated(related: _*)
    }

    /** @inheritdoc */
    override def removeRelated(related: VisorRelatedPanelListener[C]*) {
        wrapped.removeRelated(related: _*)
    }

    /** @inheritdoc */
    override def addDetail(detail: VisorMasterPanelListener[C]) {
        wrapped.addDetail(detail)
    }

    /** @inheritdoc */
    override def removeDetail(detail: VisorMasterPanelListener[C]) {
        wrapped.removeDetail(detail)
    }

    /** @inheritdoc */
    @impl def onMasterChanged(parents: Seq[P]) {
        // Master changes, related changes and switch calls are all forwarded unchanged to the
        // inner panel.
        wrapped.onMasterChanged(parents)
    }

    override def switch() {
        wrapped.switch()
    }

    override def onRelatedChanged(parents: Seq[P]) {
        wrapped.onRelatedChanged(parents)
    }
}

/**
 * Base interface for all Visor GUI master panels.
 *
 * @tparam D Detail panel model type.
 * @tparam M Master panel model type.
 */
trait VisorMasterPanel[D, M] extends VisorMasterPanelObserver[M] with VisorMasterPanelListener[D]

/**
 * Base interface for all Visor GUI panel listeners.
 *
 * @tparam R Type of related panel model.
 */
trait VisorRelatedPanelListener[R] {
    /**
     * Master panel change notification callback.
     *
     * @param related Changes items.
     */
    def onRelatedChanged(related: Seq[R])
}

/**
 * Base interface for Visor GUI master panel listeners.
 *
 * @tparam F Type of first related panel model.
 * @tparam S Type of second related panel model.
 */
trait VisorRelatedPanelListener2[F, S]  {
    /**
     * Master panel change notification callback.
     *
     * @param first Changes items.
     * @param second Changes items.
     */
    def onRelatedChanged(first: Seq[F], second: Seq[S])
}
