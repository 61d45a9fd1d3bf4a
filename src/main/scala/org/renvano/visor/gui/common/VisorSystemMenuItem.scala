/*
 * Mixin for menu items: the package-private `sysMenu` flag turns on `tooltip`, which strips HTML
 * tags and leading line indentation only when the flag is set and running on Mac OS; otherwise
 * text returns unchanged, null included.
 */
package org.renvano.visor.gui.common

import org.renvano.grid.util.{GridUtils => U}

/**
  * Defines system menu item. The difference between this type and
  * simple `JMenuItem` that on Mac menu items will be put into
  * system menu if you set `sysMenu` member to `true`.
  */
trait VisorSystemMenuItem {
    /** If `true`, put this item into system menu on Mac OS X platform. */
    private[common] var sysMenu = false

    /**
      * Cleans up HTML tags.
      *
      * @param text Input text.
      * @return Output text.
      */
    protected def tooltip(text: String): String =
        if (sysMenu && text != null && U.isMacOs)
            // The lazy `<(.*?)>` drops each tag separately, so "<b>Quit</b>" becomes "Quit";
            // `(?m)` lets `^` match every line start.
            text.replaceAll("<(.*?)>", "").replaceAll("(?m)^\\s+", "")
        else
            text
}
