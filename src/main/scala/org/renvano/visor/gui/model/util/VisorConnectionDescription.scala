package org.renvano.visor.gui.model.util

import org.renvano.visor.gui.model.data.VisorConnectionKind._
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Connection description.
 */
class VisorConnectionDescription(
    kind: VisorConnectionKind,
    value: String,
    val gridName: String
) {
    /**
     * Gets type of connection value.
     *
     * @return Connection value type text.
     */
    val kindTypeLbValue = {
        kind match {
            case INTERNAL => "Config Path:"
            case EXTERNAL => "Server:"
        }
    }

    /**
     * Gets connection tool tip template.
     *
     * @return Tool tip template with a placeholder for the value.
     */
    val tipTemplate = {
        kind match {
            case INTERNAL => <html><b>Grid Configuration Path</b> => %s</html>

            case EXTERNAL => <html>
                <b>Server Address And Port</b> Used To Establish Initial Connection To The Grid => %s
            </html>
        }
    }

    /**
     * Value to show in cell.
     *
     * @return Value to show in cell.
     */
    val valueToShow = {
        kind match {
            case INTERNAL => escapeShortenPath(value, 60)
            case EXTERNAL => value
        }
    }

    /**
     * Value to show in tool tip.
     *
     * @return Value to show in tool tip.
     */
    val valueToTooltip = {
        kind match {
            case INTERNAL => shorten(value, 150)
            case EXTERNAL => value
        }
    }

    /**
     * Gets connection tool tip string.
     *
     * @return Connection tool tip string.
     */
    val tip = {
        kind match {
            case INTERNAL => <span>Grid Configuration Path {"\u27af"} <b>{valueToTooltip}</b></span>

            case EXTERNAL => <span>
                Server Address And Port Used To Establish Initial Connection To The Grid {"\u27af"} <b>{valueToTooltip}</b>
            </span>
        }
    }
}
