package org.renvano.visor.gui.tabs.data.portables

import java.lang.{Integer => JavaInt}

/**
 * Type properties table row.
 *
 * @param name Property name.
 * @param typeName Property type name.
 * @param id Property type ID.
 */
private case class VisorPortablesMetadataFieldRow(
    name: String,
    typeName: String,
    id: JavaInt
)
