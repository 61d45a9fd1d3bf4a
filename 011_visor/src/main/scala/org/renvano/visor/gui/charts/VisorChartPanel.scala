package org.renvano.visor.gui.charts

import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSpanChooser

// Chart panel header.
private case class VisorChartHeader(chooser: VisorTimeLineChartSpanChooser, legend: VisorChartLegend)
