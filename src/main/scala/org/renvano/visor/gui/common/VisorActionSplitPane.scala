/*
 * Lays out any number of child panes in a row or column, with a VisorActionSplitPaneDivider
 * between each neighbouring pair, so children sit at alternating indices: pane, divider, pane, and
 * so on. The pane listens to its own container events. Adding a pane inserts the missing dividers,
 * recomputes which dividers and whether the pane itself are visible, and resets the layout to
 * preferred sizes. Divider positions are read and written through VisorActionSplitPaneLayout,
 * which the pane swaps out on orientation change. Optional proportions, one fewer than the pane
 * count (five components give three panes, so two entries), are validated here and adjusted as
 * panes are added or removed.
 */
package org.renvano.visor.gui.common

import org.renvano.grid.util.scala.impl

import java.awt.event._
import java.awt.{Dimension, Component}
import javax.swing._
import com.jidesoft.plaf.{LookAndFeelFactory, UIDefaultsLookup}
import com.jidesoft.swing.JideBoxLayout
import collection.JavaConversions._

/**
 * Split pane with functionality similar to Swing's JSplitPane. It divides the UI between any number of
 * components horizontally or vertically and lets the end user change the relative sizes by dragging
 * the dividers between them.
 *
 * @param act Visor action instance.
 * @param initOrientation Split pane orientation.
 */
class VisorActionSplitPane(
    act: VisorAction,
    initOrientation: Int = VisorActionSplitPane.VERTICAL_SPLIT
) extends JPanel with ContainerListener with ComponentListener {
    import VisorActionSplitPane._

    assert(orientation == HORIZONTAL_SPLIT || orientation == VERTICAL_SPLIT)

    /** Current orientation: VERTICAL_SPLIT or HORIZONTAL_SPLIT. */
    private var orientation: Int = VERTICAL_SPLIT

    /** Divider's size. */
    private var dividerSize: Int = UIDefaultsLookup.getInt("JideSplitPane.dividerSize")

    /** Indicates whether the split bar should show a gripper. */
    private var showGripper: Boolean = false

    /** Whether or not proportional layout is used. */
    private var proportionalLayout: Boolean = false

    /** Proportional layout proportions. */
    private var proportions: Array[Double] = null

    /** Weather or not to allocate dividers initially in proportion of equality. */
    private var initiallyEven: Boolean = true

    /** Divider's step size when moved in one step using arrows. */
    private var dividerStepSize: Int = 0

    /** Indicates if divider resizable when divider dragged. */
    private var dragResizable: Boolean = true

    /**
     * Indicates if splitpane hid itself, only if it is true, auto re-visible when add a child
     * it prevents that pane will be visible a wrong value when call setVisible(false) explicitly.
     */
    private var hiddenByMyself: Boolean = false

    /** Whether a visible pane precedes the hidden panes met so far in one setDividersVisible walk. */
    private var anyPrevVisible: Boolean = false

    // Scala runs the field initializers above in order, so this assignment must follow them, or
    // the VERTICAL_SPLIT default would overwrite the constructor argument.
    orientation = initOrientation

    // The layout receives the opposite constant from the pane's orientation, and any unknown value
    // maps to HORIZONTAL_SPLIT; setOrientation repeats the same mapping so both paths build
    // identical layouts.
    setLayout(orientation match {
        case HORIZONTAL_SPLIT => new VisorActionSplitPaneLayout(this, VERTICAL_SPLIT)
        case _ => new VisorActionSplitPaneLayout(this, HORIZONTAL_SPLIT)
    })

    // Non-opaque, so the parent's background shows through wherever no pane or divider paints.
    setOpaque(false)

    // Only the container listener is installed here; per-child component listeners are attached
    // one at a time in componentAdded.
    installListeners()

    private def installListeners() {
        addContainerListener(this)
    }

    /**
     * Precondition: pane is non-null. A positive minHeight replaces only the minimum height and
     * keeps the minimum width; zero or negative leaves the minimum size untouched.
     */
    def addPane(pane: Component, minHeight: Int = 0) {
        assert(pane != null)

        if (minHeight > 0)
            pane.setMinimumSize(new Dimension(pane.getMinimumSize.width, minHeight))

        // Adding fires componentAdded, which inserts a divider before this pane if the previous
        // child is also a pane.
        add(pane)
    }

    /**
     * Get divider step size.
     *
     * @return The number of pixels to move the divider with each arrow key press. Default value is 0.
     */
    def getDividerStepSize: Int = dividerStepSize

    /**
     * Set divider step size. Negative values are ignored.
     *
     * @param dividerStepSize The number of pixels to move the divider with each arrow key press.
     */
    def setDividerStepSize(dividerStepSize: Int) {
        // Zero is accepted and is the default; a negative value leaves the current step unchanged.
        if (dividerStepSize >= 0) this.dividerStepSize = dividerStepSize
    }

    override def updateUI() {
        // When the divider-size key is absent, the Jide extension defaults are installed before
        // the UI is reapplied. JPanel's constructor calls updateUI before this class's fields
        // initialize, so the key is present by the time dividerSize reads it.
        if (UIDefaultsLookup.get("JideSplitPane.dividerSize") == null)
            LookAndFeelFactory.installJideExtension()

        super.updateUI()
    }

    /**
     * Set the size of the divider.
     */
    def setDividerSize(newSize: Int) {
        val oldSize: Int = dividerSize

        // Only a real change invalidates the layout; no property change event is fired for divider
        // size.
        if (oldSize != newSize) {
            this.dividerSize = newSize
            invalidate()
        }
    }

    /**
     * Get divider size.
     *
     * @return divider size
     */
    def getDividerSize: Int = dividerSize

    /**
     * Sets the orientation, or how the splitter is divided.
     *
     * @param newOrientation HORIZONTAL_SPLIT or VERTICAL_SPLIT
     */
    def setOrientation(newOrientation: Int) {
        // Precondition: only the two constants are accepted. An unchanged value returns without
        // rebuilding the layout or firing an event.
        assert(newOrientation == VERTICAL_SPLIT || newOrientation == HORIZONTAL_SPLIT)

        if (orientation != newOrientation) {
            val oldOrientation: Int = orientation

            orientation = newOrientation

            // A new layout is built with the same inverted mapping the constructor uses.
            val layoutMgr = orientation match {
                case HORIZONTAL_SPLIT => new VisorActionSplitPaneLayout(this, VERTICAL_SPLIT)
                case _ => new VisorActionSplitPaneLayout(this, HORIZONTAL_SPLIT)
            }

            getLayout match {
                case oldLayout: VisorActionSplitPaneLayout =>
                    // Each current child is re-registered with the new layout together with the
                    // constraint the old layout held for it, so dividers keep the constraint they
                    // were added with.
                    val constraintMap = Option(oldLayout.getConstraintMap.toMap)

                    constraintMap.foreach(cm => Option(getComponents).getOrElse(Array.empty[Component]).foreach((comp) => {
                        layoutMgr.addLayoutComponent(comp, cm.get(comp).orNull)
                    }))
                case _ =>
            }

            // The new layout is installed only after it knows every child, then laid out at once,
            // before listeners hear the old and new orientation.
            super.setLayout(layoutMgr)

            doLayout()

            firePropertyChange(ORIENTATION_PROPERTY, oldOrientation, orientation)
        }
    }

    /**
     * Returns the orientation.
     *
     * @return HORIZONTAL_SPLIT or VERTICAL_SPLIT
     */
    def getOrientation: Int = orientation

    /**
     * Resets the layout to the preferred sizes of the components for JideBoxLayout and lays out
     * the split pane again.
     */
    def resetToPreferredSizes() {
        // For a JideBoxLayout, the reset-on-invalidate flag is forced on just for this
        // invalidation, so stored sizes are dropped in favour of preferred sizes. The finally
        // block restores the caller's flag even if invalidation throws.
        getLayout match {
            case jideBoxLayout: JideBoxLayout =>
                val old: Boolean = jideBoxLayout.isResetWhenInvalidate

                try {
                    jideBoxLayout.setResetWhenInvalidate(true)
                    jideBoxLayout.invalidateLayout(this)
                }
                finally {
                    jideBoxLayout.setResetWhenInvalidate(old)
                }
            case _ =>
        }

        // Runs for every layout type, so non-Jide layouts are simply laid out again.
        doLayout()
    }

    /**
     * Sets whether or not proportional layout is used.
     *
     * @param newProportionalLayout true to use proportional layout
     */
    def setProportionalLayout(newProportionalLayout: Boolean) {
        // The field is updated before the event fires, so the old value is passed as its negation.
        // Turning proportional layout off clears proportions through setProportions(null), which
        // the non-proportional guard allows because only non-null arrays are rejected.
        if (proportionalLayout != newProportionalLayout) {
            this.proportionalLayout = newProportionalLayout
            revalidate()

            firePropertyChange(PROPORTIONAL_LAYOUT_PROPERTY, !proportionalLayout, proportionalLayout)

            if (!proportionalLayout) setProportions(null)
        }
    }

    /**
     * Returns whether or not proportional layout is used.
     *
     * @return true if proportional layout is used
     */
    def isProportionalLayout: Boolean = proportionalLayout

    /**
     * Stores the array as given, with no length or sum check, no copy, no revalidation and no
     * event, unlike setProportions.
     */
    private[common] def internalSetProportions(proportions: Array[Double]) {
        this.proportions = proportions
    }

    /**
     * Sets the proportions of extra space to be distributed among the split panes, as a number between 0 and 1 for
     * each split pane. The given array should have one less number than the number of split panes, because the last
     * split pane is assumed to take on the remainder of the extra space.
     *
     * @param newProportions the new proportions array
     */
    def setProportions(newProportions: Array[Double]) {
        // Checks come in this order. Non-null proportions need proportional layout. The same array
        // instance is a no-op. The length must be pane count minus one, so three panes need two
        // entries.
        if (!proportionalLayout && newProportions != null)
            throw new IllegalStateException("Can't set proportions on a non-proportional split pane")

        // Reference comparison: passing the array already stored returns early, but a different
        // array with equal contents is still validated and applied.
        if (proportions ne newProportions) {
            if (newProportions != null && newProportions.length != getPaneCount - 1)
                throw new IllegalArgumentException("Must provide one fewer proportions than there are panes: got " +
                    newProportions.length + ", expected " + (getPaneCount - 1))

            val oldProportions = proportions

            if (newProportions != null) {
                // Each entry is clamped to 0..1 only while summing. For example, {0.3, 0.5} sums
                // to 0.8 and passes, while {0.7, 0.6} sums to 1.3 and throws.
                val sum = newProportions.map { prop: Double =>
                    var d = prop
                    if (d < 0) d = 0
                    else if (d > 1) d = 1

                    d
                }.sum

                if (sum > 1) throw new IllegalArgumentException("Sum of proportions must be no more than 1, got " + sum)

                // A copy is stored so later writes to the caller's array cannot change the layout.
                proportions = newProportions.clone()
            }
            else {
                proportions = null
            }

            // The reset flag is forced on before revalidating so the JideBoxLayout recomputes
            // sizes from the new proportions rather than reusing previous ones.
            getLayout match {
                case jideBoxLayout: JideBoxLayout =>
                    val reset = jideBoxLayout.isResetWhenInvalidate

                    jideBoxLayout.setResetWhenInvalidate(true)
                    revalidate()

                    if (reset) jideBoxLayout.setResetWhenInvalidate(reset)
                case _ => revalidate()
            }

            // The event carries the previous and newly stored arrays; either may be null.
            firePropertyChange(PROPORTIONS_PROPERTY, oldProportions, proportions)
        }
    }

    /**
     * Gets the proportions of extra space to be distributed among the split panes, if proportional layout is being
     * used. The returned array can be null, indicating that the split pane default proportions should be used.
     *
     * @return the split pane proportions
     */
    def getProportions: Array[Double] = if (proportions != null) proportions.clone() else null

    /**
     * Sets whether or not initial layout should assign equal weight to each component.
     *
     * @param initiallyEven true if initial layout should give equal weight to each component
     */
    def setInitiallyEven(initiallyEven: Boolean) {this.initiallyEven = initiallyEven}

    /**
     * Gets whether or not initial layout assigns equal weight to each component.
     *
     * @return true if initial layout gives equal weight to each component
     */
    def isInitiallyEven: Boolean = initiallyEven

    /**
     * Returning true makes revalidate stop at this pane, so layout changes inside it do not re-lay
     * out its ancestors.
     */
    override def isValidateRoot(): Boolean = true

    /**
     * Entry point for moving a divider by instance; it is resolved to an index and handed to the
     * layout.
     */
    protected[common] def dragDividerTo(divider: VisorActionSplitPaneDivider, location: Int) {
        setDividerLocation(divider, location)
    }

    /**
     * Returns the index of the divider among the dividers. -1 is returned if the divider is not found.
     * The index is 0-based.
     *
     * @param divider the divider
     * @return the index of the divider or -1 if the divider is not found
     */
    def indexOfDivider(divider: VisorActionSplitPaneDivider): Int = {
        // Dividers sit at odd component indices, so index 1 maps to divider 0 and index 3 to
        // divider 1. An even index only prints a warning and still returns (idx - 1) / 2; for
        // example, 2 gives 0.
        val idx = indexOf(divider)

        if (idx == -1) idx
        else {
            if (idx % 2 == 0)
                println("Warning: divider's index is even. (index = " + idx + ")")

            (idx - 1) / 2
        }
    }

    /**
     * Returns the index of the pane among the panes. -1 is returned if the pane is not found. The index is 0-based.
     *
     * @param pane the component
     * @return the index of the pane or -1 if the pane is not found
     */
    def indexOfPane(pane: Component): Int = {
        // Panes sit at even component indices, so halving gives the pane index: 0 gives 0, 2 gives
        // 1 and 4 gives 2. An odd index prints a warning but is still halved, so 3 gives 1.
        val idx = indexOf(pane)

        if (idx == -1) idx
        else {
            if (idx % 2 != 0)
                println("Warning: pane's index is odd. (index = " + idx + ")")

            idx >> 1
        }
    }

    /**
     * Returns the index of the component. -1 is returned if the component is not found. The index is 0-based.
     *
     * @param comp the component
     * @return the index of the component or -1 if the component is not found
     */
    def indexOf(comp: Component): Int = getComponents.indexOf(comp)

    /**
     * Gets the divider at the specified index in the splitpane. Returns null if the index is out of bounds.
     *
     * @param idx index of the divider
     * @return divider at the specified index in the splitpane or null if the specified index is out of bounds
     */
    def getDividerAt(idx: Int): VisorActionSplitPaneDivider = if (idx >= 0 && idx * 2 + 1 < getComponentCount)
        // Divider idx lives at component idx * 2 + 1; for example, divider 1 is component 3. The
        // cast throws ClassCastException if a non-divider occupies that slot.
        getComponent(idx * 2 + 1).asInstanceOf[VisorActionSplitPaneDivider] else null

    /**
     * Gets the pane at the specified index in the splitpane. Returns null if the index is out of bounds.
     *
     * @param idx index of the pane
     * @return pane at the specified index in the splitpane or null if the specified index is out of bounds
     */
    def getPaneAt(idx: Int): Component = if (idx < 0 || idx << 1 >= getComponentCount) null else getComponent(idx << 1)

    /**
     * Gets the number of panes in the splitpane.
     *
     * @return number of panes in the splitpane.
     */
    def getPaneCount: Int = (getComponentCount + 1) >> 1

    /**
     * Sets the location of the specified divider.
     */
    def setDividerLocation(divider: VisorActionSplitPaneDivider, location: Int) {
        // An unknown divider resolves to -1, and that value is passed on to the layout unchanged.
        setDividerLocation(indexOfDivider(divider), location)
    }

    /**
     * Sets the location of the specified divider. This is equivalent to setDividerLocation but uses the index of the
     * divider instead of a divider instance.
     *
     * @param dividerIdx the index of the divider to be moved
     * @param location the new pixel location of this divider
     */
    def setDividerLocation(dividerIdx: Int, location: Int) {
        // Requires the installed layout to be a VisorActionSplitPaneLayout, or the cast throws.
        // validate applies the new location immediately instead of waiting for a later layout
        // pass.
        getLayout.asInstanceOf[VisorActionSplitPaneLayout].setDividerLocation(dividerIdx, location, true)

        validate()
    }

    /**
     * Gets the location of the specified divider. This is equivalent to getDividerLocation but uses the index of the
     * divider instead of a divider instance.
     *
     * @param dividerIdx the index of the divider
     * @return location the pixel location of this divider
     */
    def getDividerLocation(dividerIdx: Int): Int =
        // Same cast requirement as setDividerLocation; the value comes straight from the layout.
        getLayout.asInstanceOf[VisorActionSplitPaneLayout].getDividerLocation(dividerIdx)

    def componentAdded(e: ContainerEvent) {
        // Listening to each child lets show and hide changes update divider visibility. Dividers
        // skip addExtraDividers because that method's own add call re-enters here with a divider;
        // without the check it would recurse.
        e.getChild.addComponentListener(this)

        if (!e.getChild.isInstanceOf[VisorActionSplitPaneDivider]) addExtraDividers()

        setDividersVisible()
        resetToPreferredSizes()
    }

    def componentRemoved(e: ContainerEvent) {
        // A removed pane leaves one divider that no longer sits between two panes: the first or
        // the last child, or one followed by another divider. That divider is removed with the
        // pane's proportion; (i + 1) / 2 is the removed pane's index. Removing it re-enters here
        // with a divider, which skips this step.
        e.getChild.removeComponentListener(this)

        if (!e.getChild.isInstanceOf[VisorActionSplitPaneDivider]) {
            val stray = (0 until getComponentCount).find(i => getComponent(i).isInstanceOf[VisorActionSplitPaneDivider] &&
                (i == 0 || i == getComponentCount - 1 || getComponent(i + 1).isInstanceOf[VisorActionSplitPaneDivider]))

            stray.foreach(i => {
                remove(i)
                removeProportion((i + 1) / 2)
            })
        }

        setDividersVisible()
        resetToPreferredSizes()
    }

    @impl def componentResized(e: ComponentEvent) {}

    @impl def componentMoved(e: ComponentEvent) {}

    /**
     * Divider visibility changes are ignored because setDividersVisible itself causes them;
     * reacting to them would loop back into the same recomputation.
     */
    @impl def componentShown(e: ComponentEvent) {
        if (!e.getComponent.isInstanceOf[VisorActionSplitPaneDivider]) {
            setDividersVisible()
            resetToPreferredSizes()
        }
    }

    @impl def componentHidden(e: ComponentEvent) {
        if (!e.getComponent.isInstanceOf[VisorActionSplitPaneDivider]) {
            setDividersVisible()
            resetToPreferredSizes()
        }
    }


    /**
     * Removes a proportion, updating the proportions appropriately.
     */
    protected def removeProportion(paneIdx: Int) {
        // The removed pane's share is taken out and the rest are renormalised. A pane without its
        // own entry (the last one) owns the remainder, 1 minus the sum. With {0.2, 0.3}, removing
        // pane 0 gives total 0.8 and {0.375}; removing pane 2 gives total 0.5 and {0.4}. A
        // one-entry array becomes null.
        val oldProportions = proportions

        if (oldProportions != null) {
            if (oldProportions.length > 1) {
                val newProportions = new Array[Double](oldProportions.length - 1)
                val total = 1.0 - (if (paneIdx < oldProportions.length) oldProportions(paneIdx) else 1.0 - oldProportions.sum)

                for (i <- 0 until newProportions.length) {
                    val j = if (i < paneIdx) i else i + 1

                    newProportions(i) = oldProportions(j) / total
                }

                setProportions(newProportions)
            }
            else {
                setProportions(null)
            }
        }
    }

    /**
     * Counts consecutive non-divider children. On reaching the second in a row, a divider is
     * inserted at that index with the "fix" constraint, pushing the pane one slot right. For
     * example, [P0, D, P1, P2] becomes [P0, D, P1, D, P2]. The loop bound is fixed at entry, and
     * the shifted pane is seen again at i + 1 and counted as the first of a new run.
     */
    protected def addExtraDividers() {
        var extra = 0

        for (i <- 0 until getComponentCount) {
            val comp = getComponent(i)

            if (comp.isInstanceOf[VisorActionSplitPaneDivider]) extra = 0
            else {
                extra += 1

                if (extra == 2) {
                    add(createSplitPaneDivider, "fix", i)

                    // Proportions grow only when the pane count has moved one past their current
                    // size. (i + 1) / 2 is the pane index of the shifted pane; i = 3 gives pane 2.
                    if (proportions != null && getPaneCount == proportions.length + 2)
                        addProportion((i + 1) / 2)

                    extra = 0
                }
            }
        }
    }

    /**
     * Adds a proportion, updating the proportions appropriately.
     */
    protected def addProportion(paneIdx: Int) {
        // The new pane gets an even share, p = 1 / pane count, and every existing entry is scaled
        // by 1 - p. For example, {0.5} with pane 1 added gives p = 1/3, so the result is {0.333,
        // 0.333}.
        val oldProportions = proportions

        if (oldProportions != null) {
            val newProportions = new Array[Double](oldProportions.length + 1)
            val p: Double = 1.0 / (newProportions.length + 1)
            val total = 1.0 - p

            for (i <- 0 until newProportions.length) {
                if (i == paneIdx) {
                    newProportions(i) = p
                }
                else {
                    val j = if (i < paneIdx) i else i - 1
                    newProportions(i) = if (j < oldProportions.length) oldProportions(j) * total else p
                }
            }

            setProportions(newProportions)
        }
    }

    /**
     * Any explicit call clears the self-hidden mark, so a pane hidden by the caller is not
     * re-shown when children change.
     */
    override def setVisible(aFlag: Boolean) {
        hiddenByMyself = false

        super.setVisible(aFlag)
    }

    /**
     * With one child, that child's visibility decides; with several, every index is visited to set
     * divider visibility and note whether any pane is visible. With no children, nothing is
     * visible, so the pane hides itself.
     */
    protected def setDividersVisible() {
        var anyVisible = false

        if (getComponentCount == 1)
            anyVisible = getComponent(0).isVisible
        else if (getComponentCount > 1) {
            anyPrevVisible = false

            for (i <- 0 until getComponentCount)
                anyVisible = setDividerVisibleInt(i, anyVisible)
        }

        // The pane is re-shown only if it hid itself; super.setVisible is used so hiddenByMyself
        // is not cleared.
        if (anyVisible) {
            if (hiddenByMyself)
                super.setVisible(true)
        }
        else {
            super.setVisible(false)

            hiddenByMyself = true
        }
    }

    /**
     * Updates the visibility of the divider at index i according to its neighbours and returns whether
     * any pane seen so far is visible.
     */
    private[this] def setDividerVisibleInt(i: Int, av: Boolean): Boolean = {
        // anyPrevVisible is kept for the whole walk, so a divider after hidden panes is shown when a
        // visible pane came before them; anyVisible is threaded in and out through av so it also
        // accumulates across the whole walk.
        var anyVisible: Boolean = av

        getComponent(i) match {
            case divider: VisorActionSplitPaneDivider =>
                val visiblePrev = i - 1 >= 0 && getComponent(i - 1).isVisible
                val visibleNext = i + 1 < getComponentCount && getComponent(i + 1).isVisible

                // A divider is shown when the components on both sides are visible, and hidden
                // when neither side is visible or only the preceding one is.
                if (visiblePrev && visibleNext)
                    divider.setVisible(true)
                else if (!visiblePrev && !visibleNext)
                    divider.setVisible(false)
                else if (visiblePrev && !visibleNext) {
                    divider.setVisible(false)
                    anyPrevVisible = true
                }
                else {
                    if (anyPrevVisible) {
                        divider.setVisible(true)
                        anyPrevVisible = false
                    }
                    else
                        divider.setVisible(false)
                }
            case noDivider =>
                // Any visible non-divider child marks the pane as having visible content.
                if (noDivider.isVisible && !anyVisible)
                    anyVisible = true
        }

        anyVisible
    }

    /**
     * Create default divider.
     *
     * @return Default divider.
     */
    protected def createSplitPaneDivider: VisorActionSplitPaneDivider = {
        // Each divider is bound to this pane and the action, and the pane's divider size is
        // overwritten with that divider's current height every time one is created.
        val res = new VisorActionSplitPaneDivider(this, act)

        setDividerSize(res.getHeight)

        res
    }

    def isShowGripper: Boolean = showGripper

    def setShowGripper(showGripper: Boolean) {
        val oldShowGripper: Boolean = this.showGripper

        // The event fires only when the value actually changes.
        if (oldShowGripper != showGripper) {
            this.showGripper = showGripper

            firePropertyChange(GRIPPER_PROPERTY, oldShowGripper, showGripper)
        }
    }

    /**
     * Returns whether or not dragging the divider should resize components on either side.
     *
     * @return true if dragging the divider resizes components
     */
    def isDragResizable: Boolean = dragResizable

    /**
     * Sets whether or not dragging the divider should resize components on either side.
     *
     * @param dragResizable true if dragging the divider should resize components
     */
    def setDragResizable(dragResizable: Boolean) {
        // Only stored; the value is read back through isDragResizable.
        this.dragResizable = dragResizable
    }

    /**
     * Set multiple divider locations at same time.
     *
     * @param locations Multiple divider locations.
     */
    def setDividerLocations(locations: Array[Int]) {
        // Locations are applied in index order, and each one validates the pane before the next is
        // set.
        for (i <- 0 until locations.length) {
            val location = locations(i)

            setDividerLocation(i, location)
        }
    }

    /**
     * Returns the current divider locations.
     *
     * @return The locations of the dividers.
     */
    def getDividerLocations: Array[Int] = {
        // Returns one location per divider (pane count minus one), or an empty array when there
        // are no panes.
        val cnt = getPaneCount

        if (cnt == 0) Array.empty[Int]
        else {
            val locations = new Array[Int](cnt - 1)

            for (i <- 0 until cnt - 1)
                locations(i) = getDividerLocation(i)

            locations
        }
    }

    /**
     * Reverses the order of the panes and mirrors the divider locations.
     */
    def switch() {
        // Only panes are kept, in reverse order; their dividers are recreated on re-adding. Each
        // divider location is mirrored against the current height with a fixed 32-pixel offset: at
        // height 400, location 100 becomes 268.
        val components = getComponents.filter(!_.isInstanceOf[VisorActionSplitPaneDivider]).reverse
        val locations = getDividerLocations.map(getHeight - _ - 32)

        // Removing and re-adding fires the container listener per child, so dividers are rebuilt
        // between the reversed panes before their locations are set.
        removeAll()

        components.foreach(add(_))

        // Mirrored locations are applied only after the rebuilt dividers exist, since setting a
        // location needs them in place.
        setDividerLocations(locations)
    }
}

/**
 * Companion object for [[VisorActionSplitPane]] class.
 */
object VisorActionSplitPane extends Serializable {
    /** Value for vertical split. */
    final val VERTICAL_SPLIT = 0

    /** Value for horizontal split. */
    final val HORIZONTAL_SPLIT = 1

    /** Name of orientation property. */
    final val ORIENTATION_PROPERTY: String = "orientation"

    /** Name of divider location property. */
    final val PROPERTY_DIVIDER_LOCATION: String = "dividerLocation"

    /** Constant used for <code>gripper</code> property. */
    final val GRIPPER_PROPERTY: String = "gripper"

    /**
     * The bound property used to specify whether proportional layout is to be used.
     */
    final val PROPORTIONAL_LAYOUT_PROPERTY: String = "proportionalLayout"

    /**
     * The bound property used to specify the proportions of extra space to be allocated to each resizable pane, when
     * proportional layout is used. The value of this property should be an array of doubles, with each number between
     * 0 and 1, and the sum be no more than 1. The array should have one fewer entry than the number of panes
     * in the split pane; the last pane is assumed to receive the remainder of the extra space.
     */
    final val PROPORTIONS_PROPERTY: String = "proportions"
}
