package org.renvano.visor.gui.common.links

import org.renvano.visor.gui.common.{VisorLinkColor, VisorLink}
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * ==Overview==
 * Renders hyper link.
 *
 * ==Usage==
 * {{{
 * VisorHyperLink("Link name", "Link tooltip", (lnk: VisorLink) => {})
 * }}}
 */
class VisorHyperLink(
    linkName: String,
    linkTooltip: String,
    action: (VisorLink) => Unit
)
    extends VisorLink(
        "{" + linkName + ":u}",
        linkTooltip,
        action,
        new VisorLinkColor(
            fgColor = VisorTheme.HYPER_LINK_NORMAL_COLOR,
            bgColor = VisorLink.DFLT_BG_COLOR,
            brColor = VisorLink.DFLT_BG_COLOR
        ),
        new VisorLinkColor(
            fgColor = VisorTheme.HYPER_LINK_HOVER_COLOR,
            bgColor = VisorLink.DFLT_BG_COLOR,
            brColor = VisorLink.DFLT_BG_COLOR
        ),
        new VisorLinkColor(
            fgColor = VisorTheme.HYPER_LINK_ACTION_COLOR,
            bgColor = VisorLink.DFLT_BG_COLOR,
            brColor = VisorLink.DFLT_BG_COLOR
        )
    )

/**
 * Companion object.
 */
object VisorHyperLink {
    /**
     * Creates new Visor hyper link with given parameters.
     *
     * @param linkName Link name.
     * @param linkTooltip Link tooltip.
     * @param action Action to call when link was clicked.
     */
    def apply(linkName: String, linkTooltip: String, action: (VisorLink) => Unit): VisorHyperLink =
        // Pass the plain name. The class wraps it in "{...:u}" itself. All three states use the
        // default background as both background and border color, so only the foreground color
        // changes between states.
        new VisorHyperLink(linkName, linkTooltip, action)
}
