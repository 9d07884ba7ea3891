/*
 * Tabs of the workout report, each with a Chinese label.
 */
package com.elnetra.swimai.ui

enum class ReportTab(
  val label: String,
) {
  OVERVIEW("总览"),
  SETS("分组"),
  LAPS("逐趟"),
  CHARTS("图表"),
}
