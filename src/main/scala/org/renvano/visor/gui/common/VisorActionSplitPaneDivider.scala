package org.renvano.visor.gui.common

import java.awt._
import java.awt.event.MouseEvent
import javax.swing.event.MouseInputAdapter
import javax.swing.{UIManager, JSplitPane, JPanel}
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import com.jidesoft.swing.{JideBoxLayout, JideCursors, JideSwingUtilities}
import com.jidesoft.plaf.basic.Painter
import com.jidesoft.plaf.UIDefaultsLookup
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Split pane divider that holds an action button.
 */
class VisorActionSplitPaneDivider (protected val splitPane: VisorActionSplitPane, act: VisorAction) extends JPanel with PropertyChangeListener {
    import VisorActionSplitPaneDivider._

    installListeners()

    orientation = splitPane.getOrientation

    setBackground(UIDefaultsLookup.getColor("VisorNewSplitPaneDivider.background"))
    setBorder(UIDefaultsLookup.getBorder("VisorNewSplitPaneDivider.border"))
    gripperPainter = UIDefaultsLookup.get("VisorNewSplitPaneDivider.gripperPainter").asInstanceOf[Painter]

    setOpaque(false)

    private[this] val internalSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT)

    internalSplitPane.setCursor(defaultResizeCursor)

    private[this] val button = VisorButton(act)

    button.setCursor(DEFAULT_CURSOR)

    // Mig layout.
    new VisorMigLayoutHelper(this, "ins 5 0 5 0", "[]15[fill,grow]").add(button).add(internalSplitPane)

    setDividerSize(VisorTheme.SPLIT_PANE_DIVIDER_SIZE)

    eventQueue({
        // Route mouse events of the inner split pane parts to the divider handler.
        internalSplitPane.setCursor(DEFAULT_CURSOR)

        internalSplitPane.getComponents.foreach(c => {
            c.addMouseListener(mouseHandler)

            c.addMouseMotionListener(mouseHandler)
        })
    })

    /**
     * Returns the resize cursor for the current orientation.
     *
     * @return the resize cursor
     */
    private def defaultResizeCursor =
        if (orientation == JSplitPane.HORIZONTAL_SPLIT)
            HORIZONTAL_CURSOR
        else
            VERTICAL_CURSOR

    /**
     * Install the mouse listeners, used for moving the divider.
     */
    private def installListeners() {
        // A null split pane gets no mouse or property listeners.
        if (splitPane != null) {
            if (mouseHandler == null) {
                mouseHandler = new MouseHandler
            }
            splitPane.addMouseListener(mouseHandler)
            splitPane.addMouseMotionListener(mouseHandler)
            splitPane.addPropertyChangeListener(this)
        }
    }

    /**
     * Sets the size of the divider.
     *
     * @param newSize the new size.
     */
    def setDividerSize(newSize: Int) {
        dividerSize = newSize
    }

    /**
     * Preferred and minimum size come from this, so both are 32 by 32 pixels.
     */
    def getDividerSize = VisorTheme.SPLIT_PANE_DIVIDER_SIZE

    /**
     * {@inheritDoc}
     */
    override def getPreferredSize(): Dimension = new Dimension(getDividerSize, getDividerSize)

    /**
     * {@inheritDoc}
     */
    override def getMinimumSize(): Dimension = getPreferredSize

    /**
     * {@inheritDoc}
     */
    def propertyChange(e: PropertyChangeEvent) {
        // Events from other sources are ignored.
        if (e.getSource eq splitPane) {
            val propertyName: String = e.getPropertyName
            if (propertyName == JSplitPane.ORIENTATION_PROPERTY) {
                orientation = splitPane.getOrientation
                setCursor(defaultResizeCursor)
                invalidate
                validate
            } else if (propertyName == "gripper") {
                repaint()
            }
        }
    }

    /**
     * Update the UI.
     */
    override def updateUI() {
        // Re-reads the look-and-feel colors, border and painter so a look-and-feel switch takes
        // effect.
        super.updateUI
        setBackground(UIDefaultsLookup.getColor("VisorNewSplitPaneDivider.background"))
        setBorder(UIDefaultsLookup.getBorder("VisorNewSplitPaneDivider.border"))
        gripperPainter = UIDefaultsLookup.get("VisorNewSplitPaneDivider.gripperPainter").asInstanceOf[Painter]
    }

    /**
     * Paints the divider: background when opaque, border and gripper.
     *
     * @param g the Graphics object to render to
     */
    override def paintComponent(g: Graphics) {
        super.paintComponent(g)

        val border = getBorder
        val size = getSize()

        // The constructor clears opacity, so the fill runs only if opacity is set again later.
        if(isOpaque) {
            g.setColor(getBackground)
            g.fillRect(0, 0, size.width, size.height)
        }

        if (border != null) {
            border.paintBorder(this, g, 0, 0, size.width, size.height)
        }

        if(splitPane.isShowGripper) {
            val rect = new Rectangle(size)

            // Without a painter the grip is drawn inset by one pixel, sized from the split pane's
            // divider size default.
            if(gripperPainter == null) {
                rect.x += 1
                rect.y += 1

                JideSwingUtilities.drawGrip(g, rect, 9, UIDefaultsLookup.getInt("VisorNewSplitPane.dividerSize") / 3);
            } else {
                if(rect.width > rect.height) {
                    gripperPainter.paint(this, g, rect, 1, 0)
                } else {
                    gripperPainter.paint(this, g, rect, 0, 0)
                }
            }
        }

    }

    /** Moves the divider to <code>location</code>. */
    protected def dragDividerTo(location: Int) {
        splitPane.dragDividerTo(this, location)

        val idxOfDivider = splitPane.indexOfDivider(this)

        lastPosition = splitPane.getDividerLocation(idxOfDivider)
    }

    /**
     * Gets the nearest component before divider. Invisible components are skipped unless
     * visibility is ignored. If all components before divider are invisible, returns the
     * component right before the divider.
     *
     * @param ignoreVisibility should component visibility ignored
     * @return component before divider
     */
    def getFirstComponent(ignoreVisibility: Boolean): Component = {
        val idx = splitPane.indexOf(this)
        // Also true when indexOf returns -1 because the divider is not in the split pane.
        if (idx <= 0) {
            throw new IndexOutOfBoundsException("There is no component before divider " + idx)
        }

        var i = idx - 1

        while (i >= 0) {
            if (ignoreVisibility || splitPane.getComponent(i).isVisible) {
                return splitPane.getComponent(i)
            }

            i = i - 1
        }

        // Reached only when every earlier component is invisible.
        splitPane.getComponent(idx - 1)
    }

    /**
     * Gets the nearest component after divider. Invisible components are skipped unless
     * visibility is ignored. If all components after divider are invisible, returns the
     * component right after the divider.
     *
     * @param ignoreVisibility should component visibility ignored
     * @return component after divider
     */
    def getSecondComponent(ignoreVisibility: Boolean): Component = {
        val idx = splitPane.indexOf(this)
        if (idx + 1 >= splitPane.getComponentCount) {
            throw new IndexOutOfBoundsException("There is no component before divider " + idx)
        }

        var i = idx + 1

        while (i < splitPane.getComponentCount) {
            if (ignoreVisibility || splitPane.getComponent(i).isVisible) {
                return splitPane.getComponent(i)
            }

            i = i + 1
        }

        // Reached only when every later component is invisible.
        splitPane.getComponent(idx + 1)
    }

    /**
     * Returns the color to use for the dark shadow portion of the border.
     */
    protected def getDarkShadowColor: Color = UIManager.getColor("controlDkShadow")

    /** Object used to track the drag of the divider, this may be null. */
    protected var dragger: DragController = null

    /** Size of the Divider. */
    protected var dividerSize: Int = UIDefaultsLookup.getInt("VisorNewSplitPane.dividerSize")

    /** Responsible for getting the events. */
    protected var mouseHandler: MouseHandler = _

    /** Orientation of this split pane divider. */
    protected var orientation: Int = _

    /** Painter responsible for the gripper. */
    private var gripperPainter: Painter = _

    /** Last dragged position. */
    private var lastPosition: Int = 0

    /**
     * Handles dragging of the divider.
     */
    protected class MouseHandler extends MouseInputAdapter {
        /**
         * {@inheritDoc}
         */
        override def mousePressed(e: MouseEvent) {
            // Only presses whose source is the inner split pane's first child start a drag. The
            // event is consumed even when no drag could be started.
            if ((e.getSource eq internalSplitPane.getComponent(0)) && dragger == null && splitPane.isEnabled &&
                splitPane.isDragResizable) {
                // Find which component to resize while dragging the divider.
                val component1 = getFirstComponent(true)

                val component2 = getSecondComponent(true)

                if (component1 != null && component2 != null) {
                    dragger = orientation match {
                        case JSplitPane.HORIZONTAL_SPLIT => new DragController(e)
                        case _ => new VerticalDragController(e)
                    }

                    // Bounds from a pane that is too small, or an out-of-range offset, leave
                    // maxLocation at 0 or below, so the drag is abandoned.
                    if (dragger.isValid) {
                        dragger.continueDrag(e)
                    } else {
                        dragger = null
                    }

                    // The resize cursor is shown only when a drag actually started.
                    updateCursor(dragger != null)
                }

                e.consume()
            }
        }

        /**
         * {@inheritDoc}
         */
        override def mouseReleased(e: MouseEvent) {
            // Ending a drag does not move the divider again; the position from the last drag event
            // stays.
            if (dragger != null) {
                dragger = null

                e.consume()

                updateCursor(false)
            }
        }

        /**
         * {@inheritDoc}
         */
        override def mouseDragged(e: MouseEvent) {
            if (dragger != null) {
                // Events from other sources are shifted by the divider's location so the
                // controller gets split-pane coordinates.
                if (e.getSource eq splitPane)
                    dragger.continueDrag(e.getX, e.getY)
                else
                    dragger.continueDrag(e.getX + getLocation().x, e.getY + getLocation().y)
                e.consume()
            }
        }
    }

    class DragController(e: MouseEvent) {
        val orientation = getComponentOrientation()

        val leftToRight = orientation.isLeftToRight()

        val reversed = !leftToRight && splitPane.getOrientation == JSplitPane.HORIZONTAL_SPLIT

        initialLocation = getX

        // get offset: if we drag inner split pane, 'location on divider' is not the same as in outer
        // --> we need correct this

        if (e.getSource eq VisorActionSplitPaneDivider.this) {
            // A press on the divider itself is already relative to its left edge. Other sources
            // are taken as split-pane coordinates. Example: divider at x 200, press at 210 gives
            // offset 10.
            offset = e.getX
        } else {
            offset = e.getX - initialLocation
        }

        // A maxLocation of -1 makes isValid false, so mousePressed drops the drag.
        if (leftComponent == null || rightComponent == null || (offset < -1) || (offset >= splitPane.getWidth)) {
            maxLocation = -1
        } else {
            val idx = splitPane.indexOf(VisorActionSplitPaneDivider.this)

            var mdlLeftWidth: Int = 0

            var mdlRightWidth: Int = 0

            // Space the left side must keep. Dividers count at full width, visible FIX components
            // at full width, other visible components at minimum width, and invisible ones not at
            // all.
            for (i <- 0 until idx) {
                val component = splitPane.getComponent(i)

                if (component.isInstanceOf[VisorActionSplitPaneDivider])
                    mdlLeftWidth += component.getWidth
                else if (component.isVisible) {
                    // Throws ClassCastException unless the split pane uses JideBoxLayout.
                    if (splitPane.getLayout.asInstanceOf[JideBoxLayout].getConstraintMap.get(component) eq JideBoxLayout.FIX)
                        mdlLeftWidth += component.getWidth
                    else
                        mdlLeftWidth += component.getMinimumSize.getWidth().toInt
                }
            }

            for (i <- idx + 1 until splitPane.getComponentCount) {
                val component = splitPane.getComponent(i)

                if (component.isInstanceOf[VisorActionSplitPaneDivider])
                    mdlRightWidth += component.getWidth
                else if (component.isVisible) {
                    if (splitPane.getLayout.asInstanceOf[JideBoxLayout].getConstraintMap.get(component) eq JideBoxLayout.FIX)
                        mdlRightWidth += component.getWidth
                    else
                        mdlRightWidth += component.getMinimumSize.getWidth().toInt
                }
            }

            // In a right-to-left horizontal pane the sides swap. Example: pane 800, left 150,
            // right 200, divider 32 gives min 150 and max 800 - 200 - 32 = 568.
            minLocation = if (reversed) mdlRightWidth else mdlLeftWidth

            maxLocation = splitPane.getWidth - (if (reversed) mdlLeftWidth else mdlRightWidth) - VisorActionSplitPaneDivider.this.getWidth

            // With both set to 0, isValid is false and no drag starts.
            if (maxLocation < minLocation) {
                // the splitpane is too small, set the min and max location to 0 so the divider won't move.
                minLocation = 0
                maxLocation = 0
            }
        }

        /**
         * @return the component to the left (or top) of the divider.
         */
        def leftComponent = getFirstComponent(false)

        /**
         * @return the component to the right (or bottom) of the divider.
         */
        def rightComponent: Component = getSecondComponent(false)

        /**
         * @return true if the dragging should continue
         */
        def isValid: Boolean = maxLocation > 0

        def positionForMouseEvent(e: MouseEvent): Int = {
            var newX: Int = 0

            // Events from the divider are converted to split-pane coordinates by adding its x.
            if (e.getSource eq VisorActionSplitPaneDivider.this)
                newX = e.getX + getX
            else
                newX = e.getX

            // Converts the pointer position to a divider origin by removing the grab offset, then
            // clamps it to [minLocation, maxLocation].
            newX = math.min(maxLocation, math.max(minLocation, newX - offset))

            if (splitPane.getDividerStepSize != 0) {
                val distanceFromCurr = newX - getX

                // The remainder keeps the sign of the distance, so the result moves back toward
                // the current position. Example: getX 100, step 10, clamped 127 gives 120; clamped
                // 73 gives 80. It never passes the clamped value.
                newX -= distanceFromCurr % splitPane.getDividerStepSize
            }

            newX
        }

        def getNeededLocation(x: Int, y: Int): Int = {
            var newX: Int = 0

            newX = math.min(maxLocation, math.max(minLocation, x - offset))

            if (splitPane.getDividerStepSize != 0) {
                val distanceFromCurr = newX - getX

                newX -= distanceFromCurr % splitPane.getDividerStepSize
            }

            newX
        }

        def continueDrag(newX: Int, newY: Int) {
            dragDividerTo(getNeededLocation(newX, newY))
        }

        def continueDrag(e: MouseEvent) {
            dragDividerTo(positionForMouseEvent(e))
        }

        private[common] var initialLocation: Int = 0

        /**
         * The minimum and maximum divider locations, in local coordinates
         */
        private[common] var maxLocation: Int = 0

        private[common] var minLocation: Int = 0

        private[common] var offset: Int = 0

    }

    /**
     * The superclass constructor first computes width-based bounds. Everything below recomputes
     * initialLocation, offset and the bounds from heights.
     */
    class VerticalDragController(e: MouseEvent) extends DragController(e) {
        // The superclass constructor has already run with the original source. From here on the
        // event's source is this divider, so the check below takes offset as e.getY, and the
        // continueDrag(e) in mousePressed adds getY to it.
        e.setSource(VisorActionSplitPaneDivider.this)

        initialLocation = getY

        if (e.getSource eq VisorActionSplitPaneDivider.this) {
            offset = e.getY
        } else {
            offset = e.getY + getY
        }

        if (leftComponent == null || rightComponent == null || (offset < -1) || (offset >= splitPane.getHeight)) {
            maxLocation = -1
        } else {
            val idx = splitPane.indexOf(VisorActionSplitPaneDivider.this)

            var mdlUpHeight: Int = 0

            var mdlDownHeight: Int = 0

            for (i <- 0 until idx) {
                val component = splitPane.getComponent(i)

                if (component.isInstanceOf[VisorActionSplitPaneDivider])
                    mdlUpHeight += component.getHeight
                else if (component.isVisible) {
                    if (splitPane.getLayout.asInstanceOf[JideBoxLayout].getConstraintMap.get(component) eq JideBoxLayout.FIX)
                        mdlUpHeight += component.getHeight
                    else
                        mdlUpHeight += component.getMinimumSize.getHeight().toInt
                }
            }

            for (i <- idx + 1 until splitPane.getComponentCount) {
                val component = splitPane.getComponent(i)

                if (component.isInstanceOf[VisorActionSplitPaneDivider])
                    mdlDownHeight += component.getHeight
                else if (component.isVisible) {
                    if (splitPane.getLayout.asInstanceOf[JideBoxLayout].getConstraintMap.get(component) eq JideBoxLayout.FIX)
                        mdlDownHeight += component.getHeight
                    else
                        mdlDownHeight += component.getMinimumSize.getHeight().toInt
                }
            }

            minLocation = mdlUpHeight

            maxLocation = splitPane.getHeight - mdlDownHeight - VisorActionSplitPaneDivider.this.getHeight

            if (maxLocation < minLocation) {
                // the splitpane is too small, set the min and max location to 0 so the divider won't move.
                minLocation = 0
                maxLocation = 0
            }
        }

        override def getNeededLocation(x: Int, y: Int): Int = {
            var newY: Int = 0

            newY = math.min(maxLocation, math.max(minLocation, y - offset))

            if (splitPane.getDividerStepSize != 0) {
                val distanceFromCurr = newY - getY

                newY -= distanceFromCurr % splitPane.getDividerStepSize
            }

            newY
        }

        override def positionForMouseEvent(e: MouseEvent): Int = {
            var newY: Int = 0

            if (e.getSource eq VisorActionSplitPaneDivider.this)
                newY = e.getY + getY
            else
                newY = e.getY

            newY = math.min(maxLocation, math.max(minLocation, newY - offset))

            if (splitPane.getDividerStepSize != 0) {
                val distanceFromCurr = newY - getY

                newY -= distanceFromCurr % splitPane.getDividerStepSize
            }

            newY
        }
    }

    /** Updates the shared cursor. */
    private[this] def updateCursor(inDrag: Boolean) {
        val cursor = if (inDrag) defaultResizeCursor else DEFAULT_CURSOR

        // The same cursor is set on the divider and both children, so it shows wherever the
        // pointer is over the divider.
        setCursor(cursor)

        internalSplitPane.setCursor(cursor)

        button.setCursor(cursor)
    }
}

object VisorActionSplitPaneDivider extends Serializable {
    /** Default cursor to use for showing horizontal resize. */
    private[common] val HORIZONTAL_CURSOR: Cursor = JideCursors.getPredefinedCursor(JideCursors.HSPLIT_CURSOR)

    /** Default cursor to use for showing vertical resize. */
    private[common] val VERTICAL_CURSOR: Cursor = JideCursors.getPredefinedCursor(JideCursors.VSPLIT_CURSOR)

    /** Default cursor to use for non-resizable divider. */
    private[common] val DEFAULT_CURSOR: Cursor = Cursor.getDefaultCursor
}
