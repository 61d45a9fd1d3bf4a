package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils

import org.apache.ignite.internal.util.{IgniteUtils => U}

/**
 * Trait that adds tooltip processing for MAC OS system menu items.
 */
trait VisorSystemMenuItem {
    /**
     * This menu item is placed in system bar.
     */
    private[common] var sysMenu: Boolean = false

    /**
     * On MAC OS removes HTML tags from tooltip of system menu item.
     *
     * @param text Tooltip text.
     * @return Tooltip text without HTML tags.
     *         On other OS just returns input text.
     */
    protected def tooltip(text: String) = {
        // Tags are stripped only for a system-bar item on Mac OS; null text, other items and other
        // platforms get the text back unchanged.
        if (sysMenu && text != null && U.isMacOs)
            VisorGuiUtils.clearHtmlTags(text)
        else
            text
    }
}
