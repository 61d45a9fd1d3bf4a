/*
 * Lays out a VisorActionSplitPane's children as alternating panes and dividers along one axis,
 * using the base box layout's size array, where even indices are panes and odd indices are
 * dividers. getDividerLocation sums that array to find where a divider starts. setDividerLocation
 * moves one divider by editing the array in place, recursively pushing neighbouring dividers when
 * a pane would fall below its minimum, then revalidates. After a move it either records new
 * proportions or updates the dividers' preferred sizes. In proportional mode
 * calculateComponentSizes rebuilds the array from the split pane's proportions, which
 * deduceProportions derives back from the array. With SwingConstants.VERTICAL orientation sizes
 * run along the width, and right-to-left panes laid out side by side are measured from the far
 * end.
 */
package org.renvano.visor.gui.common

import java.awt.{Container, Dimension, Insets}
import javax.swing.{JSplitPane, SwingConstants}

import com.jidesoft.swing.JideBoxLayout
import com.jidesoft.utils.SystemInfo

import scala.collection.mutable.ArrayBuffer

/**
 * Custom layout manager for split pane.
 */
class VisorActionSplitPaneLayout(target: Container, axis: Int = 0, gap: Int = 0)
    extends JideBoxLayout(target, axis, gap) {
    
    // Switched off because setDividerLocation edits the base layout's size array and then
    // revalidates, and the next layout pass must use those edited sizes.
    setResetWhenInvalidate(false)
    
    /** Sizes of panes and dividers as calculated by the base layout. */
    private[this] def componentSizes: Array[Int] = _componentSizes
    
    /**
     * Gets the divider location.
     * @param idx Index of pane
     * @return location of pane
     */
    private[common] def getDividerLocation(idx: Int): Int = {
        // Divider idx sits at component index 2*idx+1 and needs a pane after it, so it is valid
        // only while 2*idx+2 lies inside the array; with 3 panes (5 entries), idx 0 and 1 pass and
        // idx 2 gives -1.
        if ((componentSizes == null) || (idx < 0) || (((idx + 1) << 1) >= componentSizes.length)) {
            -1
        } else {
            // Only right-to-left components laid out side by side are reversed, because VERTICAL
            // orientation measures along the width.
            val reversed = !target.getComponentOrientation.isLeftToRight &&
                target.asInstanceOf[VisorActionSplitPane].getOrientation == SwingConstants.VERTICAL
            
            var location: Int = 0
            
            if (reversed)
                // Reversed: sums from the last entry back to the divider itself, so sizes
                // [100,5,200,5,50] with idx 0 give 50+5+200+5 = 260.
                for (i <- componentSizes.length - 1 to idx * 2 + 1 by -1)
                    location += componentSizes(i)
            else
                // Forward: sums every pane and divider before divider idx, so the same sizes with
                // idx 1 give 100+5+200 = 305, the divider's leading edge.
                for (i <- 0 until idx * 2 + 1)
                    location += componentSizes(i)
    
            val insets: Insets = target.getInsets
            
            // Adds the leading inset on the measured axis. For side-by-side panes that is left, or
            // right when reversed; otherwise it is top.
            if (insets != null)
                location += (
                    if (target.asInstanceOf[VisorActionSplitPane].getOrientation == SwingConstants.VERTICAL)
                        if (reversed)
                            insets.right
                        else
                            insets.left
                    else
                        insets.top
                    )
    
            location
        }
    }
    
    /**
     * Moves the divider, shifting neighbouring dividers if needed.
     * @param idx Pane index.
     * @param l Location.
     * @param isOriginator `true` if this divider is moved directly, `false` if it is moved by a neighbouring divider.
     * @return actual location of the divider or `-1` if it could not be moved.
     */
    private[common] def setDividerLocation(idx: Int, l: Int, isOriginator: Boolean): Int = {
        var location = l
        // Also validates idx: an out-of-range divider or a container with no computed sizes yields
        // -1, and the move is refused.
        val oldLocation: Int = getDividerLocation(idx)
        
        // equal, don't do anything
        if ((oldLocation == -1) || (oldLocation == location))
            return -1
        
        val splitPane = target.asInstanceOf[VisorActionSplitPane]
        
        val reversed = !target.getComponentOrientation.isLeftToRight && splitPane.getOrientation == SwingConstants.VERTICAL
        
        // prevIdx and nextIdx are the component indices of the panes before and after the divider
        // in the direction locations are measured; when reversed, the pane at 2*idx+2 comes first,
        // and the neighbouring divider indices swap the same way.
        var prevIdx: Int = if (reversed) 2 * idx + 2 else 2 * idx
        var nextIdx: Int = if (reversed) 2 * idx else 2 * idx + 2
        var nextDividerIdx: Int = if (reversed) idx - 1 else idx + 1
        var prevDividerIdx: Int = if (reversed) idx + 1 else idx - 1
        var flexibleNextIdx: Int = 0
        var flexiblePrevIdx: Int = 0
        
        val componentIdxChanged = ArrayBuffer[Int]()
        
        // skip panes that are collapsed to zero size
        if (reversed) {
            // A pane collapsed together with its preceding divider is stepped over, so the move
            // acts on the nearest pane that still takes space.
            while (nextIdx >= 0 && !isPaneVisible(nextIdx)) {
                nextIdx -= 2
                nextDividerIdx -= 1
            }
            
            while (prevIdx < componentSizes.length && !isPaneVisible(prevIdx)) {
                prevIdx += 2
                prevDividerIdx += 1
            }
            
            // find the next flexible component
            flexibleNextIdx = nextIdx
            
            // The flexible panes are the nearest visible panes on each side whose constraint is
            // not "fix". When a divider is dragged directly, the space it frees or takes goes to
            // them, and if either side has none the move is refused.
            while ((flexibleNextIdx >= 0) &&
                (
                    (getConstraintMap.get(target.getComponent(flexibleNextIdx)) eq "fix") ||
                        !isPaneVisible(flexibleNextIdx)
                    ))
                flexibleNextIdx -= 2
            
            if (flexibleNextIdx < 0)
                return -1
            
            flexiblePrevIdx = prevIdx
            
            while ((flexiblePrevIdx < componentSizes.length) &&
                (
                    (getConstraintMap.get(target.getComponent(flexiblePrevIdx)) eq "fix") ||
                        !isPaneVisible(flexiblePrevIdx)
                    ))
                flexiblePrevIdx += 2
    
            if (flexiblePrevIdx >= componentSizes.length)
                return -1
        }
        else {
            while ((nextIdx < componentSizes.length) && !isPaneVisible(nextIdx)) {
                nextIdx += 2
                nextDividerIdx += 1
            }
            while ((prevIdx >= 0) && !isPaneVisible(prevIdx)) {
                prevIdx -= 2
                prevDividerIdx -= 1
            }
    
            // find the next flexible component
            flexibleNextIdx = nextIdx
    
            while ((flexibleNextIdx < componentSizes.length) &&
                (
                    (getConstraintMap.get(target.getComponent(flexibleNextIdx)) eq "fix") ||
                        !isPaneVisible(flexibleNextIdx)
                    ))
                flexibleNextIdx += 2
    
            if (flexibleNextIdx >= componentSizes.length)
                return -1
    
            flexiblePrevIdx = prevIdx
    
            while ((flexiblePrevIdx >= 0) &&
                (
                    (getConstraintMap.get(target.getComponent(flexiblePrevIdx)) eq "fix") ||
                        !isPaneVisible(flexiblePrevIdx)
                    ))
                flexiblePrevIdx -= 2
    
            if (flexiblePrevIdx < 0)
                return -1
        }
        
        // A divider dragged directly between two fixed panes cannot move.
        if (isOriginator &&
            (getConstraintMap.get(target.getComponent(nextIdx)) eq "fix") &&
            (getConstraintMap.get(target.getComponent(prevIdx)) eq "fix"))
            return -1
        
        // Moving forward shrinks the pane after the divider. size is the room the divider plus
        // that pane still need: the whole pane when it is fixed, otherwise its minimum width (side
        // by side) or height.
        if (location > oldLocation) {
            // check with next divider first to see if it can be slided
            var size: Int = componentSizes(2 * idx + 1)
    
            if (getConstraintMap.get(target.getComponent(nextIdx)) eq "fix")
                size += componentSizes(nextIdx)
            else
                splitPane.getOrientation match {
                    case SwingConstants.VERTICAL =>
                        size += target.getComponent(nextIdx).getMinimumSize.getWidth.toInt

                    case _ =>
                        size += target.getComponent(nextIdx).getMinimumSize.getHeight.toInt
                }
    
            var actualLocation: Int = -1
            var nextDividerLocation: Int = getDividerLocation(nextDividerIdx)
    
            // With no next divider, location is clamped so the divider and the next pane still
            // fit; for example, width 500, divider 5 and minimum 50 cap location at 445.
            if (nextDividerLocation < 0) {
                location = splitPane.getOrientation match {
                    case SwingConstants.VERTICAL =>
                        location min target.getWidth - size

                    case _ =>
                        location min target.getHeight - size
                }
            }
            else if (location + size > nextDividerLocation) {
                // The next divider is in the way, so it is pushed to location+size recursively. It
                // returns where it actually ended up, and this divider stops size before that
                // point.
                actualLocation = setDividerLocation(nextDividerIdx, location + size, isOriginator = false)
                
                if (actualLocation == -1)
                    return -1
    
                location = actualLocation - size
            }
            
            // A fixed next pane keeps its size, because it moved together with the pushed divider.
            if (getConstraintMap.get(target.getComponent(nextIdx)) ne "fix") {
                componentSizes(nextIdx) -= location - oldLocation
                componentIdxChanged += nextIdx
            }
            
            // A directly dragged divider grows the nearest flexible pane before it, even across
            // fixed panes; a pushed divider grows only its immediate neighbour, and only when that
            // pane is flexible.
            if (isOriginator) {
                componentSizes(flexiblePrevIdx) += (location - oldLocation)
                componentIdxChanged += flexiblePrevIdx
            }
            else if (getConstraintMap.get(target.getComponent(prevIdx)) ne "fix") {
                componentSizes(prevIdx) += (location - oldLocation)
                componentIdxChanged += prevIdx
            }
        }
        else if (location < oldLocation) {
            // check with previous divider first to see if it can be slided
            var size: Int = 0
    
            // Moving backward mirrors the forward case: size is the divider before the previous
            // pane plus that pane's fixed or minimum size; the first pane has no divider before
            // it, so none is counted.
            if (prevDividerIdx >= 0)
                size = componentSizes(prevIdx - 1)
    
            if (getConstraintMap.get(target.getComponent(prevIdx)) eq "fix")
                size += componentSizes(prevIdx)
            else
                splitPane.getOrientation match {
                    case SwingConstants.VERTICAL =>
                        size += target.getComponent(prevIdx).getMinimumSize.getWidth.toInt

                    case _ =>
                        size += target.getComponent(prevIdx).getMinimumSize.getHeight.toInt
                }
    
            var actualLocation: Int = -1
            val prevDividerLocation: Int = getDividerLocation(prevDividerIdx)
            
            // With no previous divider, the divider stays at least size from the start.
            if (prevDividerLocation < 0)
                location = location max size
            else if (location - size < prevDividerLocation) {
                actualLocation = setDividerLocation(prevDividerIdx, location - size, isOriginator = false)
                
                if (actualLocation == -1)
                    return -1
    
                location = actualLocation + size
            }
            
            if (getConstraintMap.get(target.getComponent(prevIdx)) ne "fix") {
                componentSizes(prevIdx) -= oldLocation - location
                componentIdxChanged += prevIdx
            }
    
            if (isOriginator) {
                // A directly dragged divider gives the freed space to the nearest flexible pane
                // after it.
                componentSizes(flexibleNextIdx) += oldLocation - location
                componentIdxChanged += flexibleNextIdx
            }
            else if (getConstraintMap.get(target.getComponent(nextIdx)) ne "fix") {
                componentSizes(nextIdx) += (oldLocation - location)
                componentIdxChanged += nextIdx
            }
        }
        
        // The divider-location property change, carrying the old and the final location, is fired
        // only when SystemInfo reports Java 5 or later.
        if (SystemInfo.isJdk15Above) {
            target match {
                case jideSplitPane: VisorActionSplitPane =>
                    jideSplitPane.firePropertyChange(JSplitPane.DIVIDER_LOCATION_PROPERTY, oldLocation, location)

                case _ =>
                    target.firePropertyChange(JSplitPane.DIVIDER_LOCATION_PROPERTY, oldLocation, location)
            }
        }

        // Revalidates so the edited sizes are laid out.
        splitPane.revalidate()
        
        // In proportional mode the pane stores new proportions derived from the edited sizes;
        // otherwise each divider's preferred size along the axis is set from the array, and its
        // other dimension is left unchanged.
        if (splitPane.isProportionalLayout)
            replaceProportions() // recalc the proportions
        else {
            for (changedIndex <- 0 until target.getComponentCount) {
                splitPane.getOrientation match {
                    case SwingConstants.VERTICAL =>
                        target.getComponent(changedIndex) match {
                            case divider: VisorActionSplitPaneDivider =>
                                divider.setPreferredSize(new Dimension(componentSizes(changedIndex), divider.getPreferredSize.height))

                            case _ =>
                        }

                    case _ =>
                        target.getComponent(changedIndex) match {
                            case divider: VisorActionSplitPaneDivider =>
                                divider.setPreferredSize(new Dimension(divider.getPreferredSize.width, componentSizes(changedIndex)))

                            case _ =>
                        }
                }
            }
        }
        
        // The result can differ from the requested l after clamping or pushing; a pushing divider
        // uses it to place itself.
        return location
    }
    
    /**
     * Checks whether the pane is visible, i.e. it is not collapsed together with its preceding divider.
     * @param idx Component index.
     * @return `true` if pane is visible.
     */
    private def isPaneVisible(idx: Int): Boolean =
        // A zero-size pane counts as hidden only when the divider before it is also zero. Pane 0
        // has no such divider, so [0,5,100] still treats it as visible.
        idx < componentSizes.length && !(componentSizes(idx) == 0 && idx - 1 >= 0 && componentSizes(idx - 1) == 0)
    
    /**
     * Replaces proportions.
     */
    private def replaceProportions() {
        // Stores proportions derived from the current sizes in the split pane; this is null when
        // every pane has zero size.
        target.asInstanceOf[VisorActionSplitPane].setProportions(deduceProportions)
    }
    
    /**
     * Deduce proportions.
     * @return deduced proportions array.
     */
    private def deduceProportions: Array[Double] = {
        var total: Double = 0.0
        var i = 0
        
        // The total counts panes only (even indices), so divider sizes do not enter the
        // proportions.
        while (i < componentSizes.length) {
            total += componentSizes(i)
            i += 2
        }
        
        var newProportions: ArrayBuffer[Double] = null
        
        if (total != 0) {
            // There is one proportion per pane except the last, which takes the remainder; for
            // example, [100,5,300] gives a total of 400 and proportions [0.25].
            newProportions = ArrayBuffer.fill[Double]((componentSizes.length - 1) / 2)(0.0)
            
            for (i <- 0 until newProportions.length)
                newProportions(i) = componentSizes(i * 2) / total
        }
        
        // Returns null when all panes are zero-sized, so no division by zero happens.
        if (newProportions eq null) null else newProportions.toArray
    }
    
    /**
     * Calculates the real component size.
     * @param as Available size.
     * @param startIdx First component index.
     * @param endIdx Last component index.
     */
    protected override def calculateComponentSizes(as: Int, startIdx: Int, endIdx: Int): Boolean = {
        var availableSize = as
        
        val splitPane = target.asInstanceOf[VisorActionSplitPane]
        
        // Proportional sizing applies only with more than one child. When no proportions exist and
        // an initial even split is not requested, the base layout decides.
        if (splitPane.isProportionalLayout && (splitPane.getComponentCount > 1)) {
            if ((splitPane.getProportions eq null) && !splitPane.isInitiallyEven)
                super.calculateComponentSizes(availableSize, startIdx, endIdx)
            else {
                // if the proportions isn't set, split evenly
                if (splitPane.getProportions eq null) {
                    // An even start gives each of c panes 1/c, stored without the last pane's
                    // share; 3 panes give [1/3, 1/3].
                    val c = splitPane.getPaneCount
                    val p = ArrayBuffer.fill[Double](c - 1)(0.0)
    
                    for (i <- 0 until p.length)
                        p(i) = 1.0 / c
                    
                    splitPane.internalSetProportions(p.toArray)
                }
    
                // Reserve space for visible dividers.
                for (i <- 1 until splitPane.getComponentCount by 2) {
                    // Visible dividers get the split pane's divider size; hidden ones keep their
                    // existing entry, which is still subtracted.
                    if (splitPane.getComponent(i).isVisible)
                        componentSizes(i) = splitPane.getDividerSize

                    availableSize -= componentSizes(i)
                }
    
                // Distribute the rest among panes by proportions, the last pane gets the remainder.
                var enough = true
                
                if (availableSize > 0) {
                    val proportions = splitPane.getProportions
                    // Proportions scale the space left after the dividers, captured before the
                    // loop so every pane uses the same base.
                    val size = availableSize
                    
                    for (i <- 0 until proportions.length) {
                        val j = i * 2
                        
                        if (splitPane.getComponent(j).isVisible) {
                            val d = proportions(i)
                            
                            // A proportion above 1 leaves that pane's previous size in place;
                            // invisible panes also keep theirs.
                            if (d <= 1.0D)
                                // Rounds to the nearest pixel; with 495 left, 0.25 gives 124 and
                                // 0.5 gives 248.
                                componentSizes(j) = (0.5D + size * d).toInt
                        }
    
                        availableSize -= componentSizes(j)
                    }
                }
                else
                    enough = false
                
                // The last pane takes what remains, 495-124-248 = 123 in the example. If nothing
                // remains, the sizes stay as computed but false reports that space ran short.
                if (availableSize > 0)
                    componentSizes(componentSizes.length - 1) = availableSize
                else
                    enough = false

                // True only when space was left both before and after the panes were sized.
                enough
            }
        }
        else
            super.calculateComponentSizes(availableSize, startIdx, endIdx)
    }
}
