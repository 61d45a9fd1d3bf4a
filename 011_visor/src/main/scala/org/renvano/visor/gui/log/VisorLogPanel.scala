package org.renvano.visor.gui.log

import org.renvano.visor.gui.common.VisorColorSwatchCheckBox
import org.renvano.visor.gui.model.data.VisorEventKind.VisorEventKind
import org.renvano.visor.gui.plaf.VisorTheme._

/**
    * An extended check box made specifically for log panel's checkboxes allowing
    * for color selection of an icon. Tooltips are HTML templates with a placeholder
    * for the events counter.
    *
    * @param evtKind Event kind.
    * @param evtDisplayName Name for an event type.
    * @param dx Initial desired width.
    * @param onClick Click handler.
    */
private class VisorEventKindCheckbox(
    evtKind: VisorEventKind,
    evtDisplayName: String,
    dx: Int,
    onClick: => Unit
) extends VisorColorSwatchCheckBox(
    EVENT_KIND_EXTRA_SHORT_NAMES(evtKind),
        <html>
            Click To Hide <b>{evtDisplayName}</b> Events<br/>
            Number Of Events => <b>%s</b>
        </html>,
        <html>
            Click To Show <b>{evtDisplayName}</b> Events<br/>
            Number Of Events => <b>%s</b>
        </html>,
    EVENT_KIND_COLOR_SCHEME(evtKind),
    dx, true)(onClick) {
    /**
      * Gets selected event kind.
      */
    def selectedKind: Option[VisorEventKind] = if (isSelected) Some(evtKind) else None
}
