package org.renvano.visor.gui.tabs.telemetry

import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.data.VisorTelemetryState
import org.renvano.visor.gui.model.data.VisorTelemetryState._

/**
 * Telemetrical signs indicator.
 */
class VisorTelemetryIndicator(small: Boolean = true) extends VisorStyledLabel {
    /** Current LED state. */
    private var state: VisorTelemetryState.Value = VisorTelemetryState.STATE_WHITE

    // Runs after the state field is initialised, so a new indicator shows the white LED at once.
    // If moved above that field, the lookup would get a null state and throw.
    updateLed()

    /**
     * Updates LED.
     */
    private def updateLed() {
        // Both maps hold only the four listed states, so any other state throws
        // NoSuchElementException here.
        setIcon(if (small) VisorTelemetryIndicator.SMALL_ICONS(state) else VisorTelemetryIndicator.BIG_ICONS(state))
    }

    /**
     * @return Current state.
     */
    def getState: VisorTelemetryState.VisorTelemetryState = {
        state
    }

    /**
     * Sets state.
     *
     * @param newState New state.
     */
    def setState(newState: VisorTelemetryState.VisorTelemetryState) {
        state = newState

        // Without this, the icon stays on the previous state.
        updateLed()
    }

    /**
     * Sets new state and tip text.
     *
     * @param newState New state.
     * @param tip Tip text.
     */
    def setStateAndTip(newState: VisorTelemetryState.VisorTelemetryState, tip: String) {
        assert(tip != null)

        setState(newState)
        setToolTipText(tip)
    }
}

/**
 * Companion object.
 */
object VisorTelemetryIndicator extends Serializable {
    /** Cached small ICONS to speed up rendering. */
    private final val SMALL_ICONS = Map(
        STATE_WHITE -> VisorImages.icon16("led_white"),
        STATE_GREEN -> VisorImages.icon16("led_green"),
        STATE_GRACE -> VisorImages.icon16("led_yellow"),
        STATE_RED -> VisorImages.icon16("led_red")
    )

    /** Cached big ICONS to speed up rendering. */
    private final val BIG_ICONS = Map(
        STATE_WHITE -> VisorImages.iconDxD("led_white", 512),
        STATE_GREEN -> VisorImages.iconDxD("led_green", 512),
        STATE_GRACE -> VisorImages.iconDxD("led_yellow", 512),
        STATE_RED -> VisorImages.iconDxD("led_red", 512)
    )
}
