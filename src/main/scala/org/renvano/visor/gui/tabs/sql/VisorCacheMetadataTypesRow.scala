package org.renvano.visor.gui.tabs.sql

/**
 * Row in metadata types table.
 *
 * @param mType Type name.
 */
case class VisorCacheMetadataTypesRow(
    mType: String
)
