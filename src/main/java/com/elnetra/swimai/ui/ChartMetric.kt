/*
 * Chart metrics, each pairing a Chinese display label with a series color.
 */
package com.elnetra.swimai.ui

import androidx.compose.ui.graphics.Color

enum class ChartMetric(
  val label: String,
  val color: Color,
) {
  /**
   * PACE and STROKES use the same color.
   */
  PACE("配速", Color(0xFF43ECDB)),
  STROKES("划水", Color(0xFF43ECDB)),
  CADENCE("划频", Color(0xFF57B8F5)),
  DISTANCE_PER_STROKE("每划距离", Color(0xFF9D8CFF)),
  SWOLF("SWOLF", Color(0xFFB29DFF)),
  HEART_RATE("心率", Color(0xFFFF778C)),
}
