package org.renvano.visor.gui.common.charts

/**
 * Collapsible chart legend.
 */
class VisorChartCollapsibleLegend
