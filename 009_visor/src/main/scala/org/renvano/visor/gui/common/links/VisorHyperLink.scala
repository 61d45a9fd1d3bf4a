/*
 * Builds a link whose text wraps the name in braces with a ":u" suffix and passes it to VisorLink.
 * Its normal, hover and action foreground colors come from the theme. The default link background
 * fills the other two color slots of every state.
 */
package org.renvano.visor.gui.common.links

import org.renvano.visor.gui.common.{VisorLinkColor, VisorLink}
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.common.VisorLink.{DFLT_BG_COLOR => BG}

/**
 * Visor link pre-configured with [[HYPER_LINK_NORMAL_COLOR]] link color,
 * [[HYPER_LINK_HOVER_COLOR]] hover color, [[HYPER_LINK_ACTION_COLOR]] active color
 * and underline decoration.
 *
 * @param linkName Internal link name as shown in HTML anchor tag.
 * @param linkTooltip Tooltip text.
 * @param action Mandatory action executed when this link is clicked.
 */
class VisorHyperLink(linkName: String, linkTooltip: String, action: (VisorLink) => Unit)
    extends VisorLink(
        "{" + linkName + ":u}",
        linkTooltip,
        action,
        new VisorLinkColor(HYPER_LINK_NORMAL_COLOR, BG, BG),
        new VisorLinkColor(HYPER_LINK_HOVER_COLOR, BG, BG),
        new VisorLinkColor(HYPER_LINK_ACTION_COLOR, BG, BG)
    )

object VisorHyperLink {
    /**
     * Factory that lets callers write VisorHyperLink(name, tip, action) without new; it adds no
     * checks or defaults of its own.
     */
    def apply(linkName: String, linkTooltip: String, action: (VisorLink) => Unit) = new VisorHyperLink(linkName, linkTooltip, action)
}
