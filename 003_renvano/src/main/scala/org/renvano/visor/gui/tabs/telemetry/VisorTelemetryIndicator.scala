/*
 * A styled label showing a coloured LED icon for a telemetry state, using 16-pixel icons or
 * 512x512 ones depending on the constructor flag. The state lives in a private var, and every
 * change goes through setState, which redraws the icon. The initial STATE_WHITE icon is set at the
 * end of the constructor. The companion maps each of the four states to an icon, with STATE_GRACE
 * shown as yellow.
 */
package org.renvano.visor.gui.tabs.telemetry

import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.data.VisorTelemetryState
import org.renvano.visor.gui.model.data.VisorTelemetryState._

import VisorTelemetryIndicator._

/**
 * Telemetry indicator.
 */
class VisorTelemetryIndicator(small: Boolean = true) extends VisorStyledLabel {
    /** Current state. */
    private var state = STATE_WHITE

    /**
     * Redraw led.
     */
    private def updateLed() {
        // Map lookup throws NoSuchElementException for any state that is not one of the four
        // mapped keys.
        setIcon(if (small) SMALL_ICONS(state) else BIG_ICONS(state))
    }

    /** @return state of the led. */
    def getState: VisorTelemetryState = {
        state
    }

    /**
     * Set state of the light.
     *
     * @param newState State.
     */
    def setState(newState: VisorTelemetryState) {
        // The state is assigned before redrawing because updateLed reads the field rather than a
        // parameter.
        state = newState

        updateLed()
    }

    /**
     * Set state of the light.
     *
     * @param newState State.
     * @param tip Tip text.
     */
    def setStateAndTip(newState: VisorTelemetryState, tip: String) {
        assert(tip != null)

        // The icon changes first, then the tooltip, so both always describe the same state.
        setState(newState)
        setToolTipText(tip)
    }

    // Set initial state.
    updateLed()
}

/**
 * Companion object.
 */
object VisorTelemetryIndicator {
    /** Small icons. */
    private final val SMALL_ICONS = Map(
        VisorTelemetryState.STATE_WHITE -> VisorImages.icon16("led_white"),
        VisorTelemetryState.STATE_GREEN -> VisorImages.icon16("led_green"),
        VisorTelemetryState.STATE_GRACE -> VisorImages.icon16("led_yellow"),
        VisorTelemetryState.STATE_RED -> VisorImages.icon16("led_red")
    )

    /** Big icons. */
    private final val BIG_ICONS = Map(
        VisorTelemetryState.STATE_WHITE -> VisorImages.iconDxD("led_white", 512),
        VisorTelemetryState.STATE_GREEN -> VisorImages.iconDxD("led_green", 512),
        VisorTelemetryState.STATE_GRACE -> VisorImages.iconDxD("led_yellow", 512),
        VisorTelemetryState.STATE_RED -> VisorImages.iconDxD("led_red", 512)
    )
}
