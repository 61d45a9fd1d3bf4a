package org.renvano.visor.gui.tabs.telemetry

import javax.swing._
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.data.VisorTelemetryState._
import scala.xml.Elem

/**
 * Telemetry LED indicator.
 */
class VisorTelemetryIndicator(small: Boolean = true) extends VisorStyledLabel {
    /** Current state of LED indicator */
    private var state = STATE_WHITE

    // Runs during construction, so the label shows the white LED before any state is set.
    updateLed()

    /**
     * Update state of LED.
     */
    private def updateLed() {
        // The map lookup throws NoSuchElementException for a state that has no entry in the icon
        // maps.
        setIcon(if (small) VisorTelemetryIndicator.SMALL_ICONS(state) else VisorTelemetryIndicator.BIG_ICONS(state))
    }

    /**
     * Gets LED indicator state.
     */
    def getState: VisorTelemetryState = {
        state
    }

    /**
     * Sets LED indicator state.
     *
     * @param newState New state.
     */
    def setState(newState: VisorTelemetryState) = {
        state = newState

        // The icon is refreshed on every call, even when the state is unchanged.
        updateLed()
    }

    /**
     * Sets LED indicator state and its tool tip.
     *
     * @param newState New state.
     * @param tip Tool tip for this state.
     */
    def setStateAndTip(newState: VisorTelemetryState, tip: Elem) {
        // A tip is required, but this is only checked when assertions are enabled.
        assert(tip != null)

        setState(newState)

        setToolTipHtml(tip)
    }
}

/**
 * Companion object.
 */
object VisorTelemetryIndicator extends Serializable {
    /** Small icons. */
    private final val SMALL_ICONS: Map[VisorTelemetryState, ImageIcon] =
        // Every state passed to setState needs an entry here, or updateLed fails.
        Map(
            STATE_WHITE  -> VisorImages.icon16("led_white"),
            STATE_GREEN  -> VisorImages.icon16("led_green"),
            STATE_GRACE  -> VisorImages.icon16("led_yellow"),
            STATE_RED  -> VisorImages.icon16("led_red")
        )

    /** Big icons. */
    private final val BIG_ICONS: Map[VisorTelemetryState, ImageIcon] =
        // Same keys as SMALL_ICONS, sized 512.
        Map(
            STATE_WHITE  -> VisorImages.iconDxD("led_white", 512),
            STATE_GREEN  -> VisorImages.iconDxD("led_green", 512),
            STATE_GRACE  -> VisorImages.iconDxD("led_yellow", 512),
            STATE_RED    -> VisorImages.iconDxD("led_red", 512)
        )
}
