package org.renvano.visor.gui.common

import java.awt.event.{ItemEvent, ItemListener}

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.dialogs.cache.VisorCacheGroupsDialog
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.pref.VisorPreferences

/**
  * Visor GUI own panel with cache group selector.
  */
class VisorCacheGroupPanel extends VisorPanel {
    private[this] val cacheGroupCb = VisorValueComboBox[String](
        "Cache group:",
        <html>Select <b>Cache Group</b> To Display</html>,
        cacheGroups,
        selectedItem = None
    )

    cacheGroupCb.addItemListener(new ItemListener {
        def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED)
                VisorGuiModel.cindy.currentCacheGroup(cacheGroupCb.value)
        }
    })

    cacheGroupCb.setWide(true)

    private[this] val showCachesAndGroupsAct = VisorAction("...", <html>Show <b>All Caches and Groups</b></html>) {
        case _ => VisorCacheGroupsDialog.openFor(win).foreach(grp => {
            cacheGroupCb.setSelectedItem(grp)
        })
    }

    VisorMigLayoutHelper(this, "ins 0", "[][]5[]")
        .addNamed(cacheGroupCb, "wmax 153")
        .addButton(showCachesAndGroupsAct)

    setVisible(false)

    VisorGuiModel.cindy.addListener(this, updateModel)

    updateModel()

    /** Known cache groups plus the entry for caches without group. */
    private[this] def cacheGroups(): Seq[String] = VisorGuiModel.cindy.cacheGroups :+ "Caches without group"

    /** Update combo box with cache groups. */
    private[this] def updateModel() = spawn("update-cache-groups-panel", () => {
            val items = cacheGroups

            val visible = !VisorPreferences.cacheIgnoreCacheGroups &&
                VisorGuiModel.cindy.cacheGroups.nonEmpty &&
                VisorGuiModel.cindy.isClusterActive

            val curGroup = VisorGuiModel.cindy.currentCacheGroup

            eventQueue {
                cacheGroupCb.updateModel(items)
                setVisible(visible)

                curGroup.foreach(cg => {
                    val sel = if (cg == null) "Caches without group" else cg

                    if (sel != cacheGroupCb.value)
                        cacheGroupCb.setSelectedItem(sel)
                })
            }
        }
    )
}
