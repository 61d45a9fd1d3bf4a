/*
 * Shows a telemetry state as a coloured LED icon on a styled label. The companion object keeps two
 * shared maps from each of the four states to a 16-pixel icon or a 512-pixel icon, and the grace
 * state uses the yellow LED. Each indicator stores its current state, starts white, and swaps its
 * icon whenever setState changes the state. setStateAndTip also replaces the tooltip.
 */
package org.renvano.visor.gui.tabs.telemetry

import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.VisorTelemetryState

/**
 * Telemetry state indicator.
 */
object VisorTelemetryIndicator {
    /** Icons for small leds. */
    private final val SMALL_ICONS = Map(
        VisorTelemetryState.STATE_WHITE -> VisorImages.icon16("led_white"),
        VisorTelemetryState.STATE_GREEN -> VisorImages.icon16("led_green"),
        VisorTelemetryState.STATE_GRACE -> VisorImages.icon16("led_yellow"),
        VisorTelemetryState.STATE_RED   -> VisorImages.icon16("led_red")
    )

    /** Icons for big leds. */
    private final val BIG_ICONS = Map(
        VisorTelemetryState.STATE_WHITE -> VisorImages.iconDxD("led_white", 512),
        VisorTelemetryState.STATE_GREEN -> VisorImages.iconDxD("led_green", 512),
        VisorTelemetryState.STATE_GRACE -> VisorImages.iconDxD("led_yellow", 512),
        VisorTelemetryState.STATE_RED   -> VisorImages.iconDxD("led_red", 512)
    )
}

/**
 * Visor telemetry state indicator.
 *
 * @param small `True` to use small icons - by default is `true`.
 */
class VisorTelemetryIndicator(small: Boolean = true) extends VisorStyledLabel {
    /** Current state. */
    private var state = VisorTelemetryState.STATE_WHITE

    // Initialize.
    updateLed()

    /**
     * Updates icon with current state.
     */
    private def updateLed() {
        // The small flag picks which map is used, and Map apply throws NoSuchElementException for
        // a state that has no entry.
        setIcon(
            if (small)
                VisorTelemetryIndicator.SMALL_ICONS(state)
            else
                VisorTelemetryIndicator.BIG_ICONS(state)
        )
    }

    /**
     * @return Current state.
     */
    def getState: VisorTelemetryState.VisorTelemetryState = state

    /**
     * Sets current state.
     *
     * @param newState New state.
     */
    def setState(newState: VisorTelemetryState.VisorTelemetryState) {
        // State is stored first, because updateLed reads the field to pick the icon.
        this.state = newState

        updateLed()
    }

    /**
     * Sets current state and updates tooltip.
     *
     * @param newState New state.
     * @param tip New tooltip text.
     */
    def setStateAndTip(newState: VisorTelemetryState.VisorTelemetryState, tip: String) {
        // A null tip fails here, before the state or icon changes, so no half-done update is left
        // behind.
        assert(tip != null)

        setState(newState)
        setToolTipText(tip)
    }
}
