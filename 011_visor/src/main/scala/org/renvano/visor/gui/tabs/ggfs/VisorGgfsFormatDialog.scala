package org.renvano.visor.gui.tabs.ggfs

import org.renvano.grid.kernal.visor.gui.dto.VisorGgfs
import org.renvano.visor.gui.common.table.VisorActionTableModelRow

/**
 * Format GGFS file system table row model.
 */
private case class VisorGgfsFormatRow(ggfs: VisorGgfs) extends VisorActionTableModelRow {
    /**
     * Read once when the row is built, not on each access.
     */
    val ggfsName = ggfs.name
}
