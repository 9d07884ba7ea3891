/*
 * Turns a WorkoutReport into a list of labelled insights in a fixed order: distance, duration,
 * pace, strokes per lap, SWOLF and heart rate. Pace is always added. Each of the others is added
 * only when its input values are present and valid. Values are formatted through WorkoutFormatter,
 * and the labels and details are in Chinese.
 */
package com.elnetra.swimai

import com.elnetra.swimai.network.WorkoutReport
import kotlin.math.abs
import kotlin.math.roundToInt

object SessionAnalyzer {
    /**
     * Returns between one and six insights, depending on which summary fields are null.
     */
    internal fun insights(report: WorkoutReport): List<SessionInsight> {
        val workout = report.workout
        return buildList {
            distanceInsight(workout.distanceMeters, workout.poolLengthMeters, workout.lapCount)?.let(::add)
            durationInsight(report)?.let(::add)
            add(
                SessionInsight(
                    SessionInsightKind.PACE, "平均配速",
                    WorkoutFormatter.pace(workout.averagePaceSecondsPer100m),
                    "此值按本次总距离与总时长计算，不等同于单圈速度。",
                ),
            )
            // The lapCount > 0 check guards the division. For example, 654 strokes over 22 laps
            // gives 29.7, which is shown as 30.
            if (workout.strokeCount != null && workout.lapCount != null && workout.lapCount > 0) {
                add(
                    SessionInsight(
                        SessionInsightKind.STROKES, "每趟划水",
                        "约 ${(workout.strokeCount / workout.lapCount).roundToInt()} 划 / 趟",
                        "用于后续在同一池长和相近泳姿下的个人对比。",
                    ),
                )
            }
            if (workout.averageSwolfScore != null) {
                add(
                    SessionInsight(
                        SessionInsightKind.SWOLF, "平均 SWOLF", WorkoutFormatter.score(workout.averageSwolfScore),
                        "SWOLF 适合在同一池长、相近泳姿和同类设备算法下纵向比较。",
                    ),
                )
            }
            if (workout.averageHeartRateBpm != null) {
                add(
                    SessionInsight(
                        SessionInsightKind.HEART_RATE, "平均心率",
                        "${WorkoutFormatter.score(workout.averageHeartRateBpm)} bpm",
                        "这是本次运动记录的平均值，不构成健康或医疗判断。",
                    ),
                )
            }
        }
    }

    private fun distanceInsight(
        distanceMeters: Double?,
        poolLengthMeters: Double?,
        lapCount: Int?,
    ): SessionInsight? {
        // A null input or a pool length of zero or less gives no insight. A lap count of zero is
        // allowed and is then handled by the comparison below.
        if (distanceMeters == null || poolLengthMeters == null || lapCount == null || poolLengthMeters <= 0) return null
        val reconstructed = poolLengthMeters * lapCount
        // The insight is shown only when pool length × laps is within 0.5 of the total. For
        // example, 50 × 22 = 1,100 against 1,100 passes, while 25 × 40 = 1,000 against 1,001 is
        // dropped.
        if (abs(reconstructed - distanceMeters) > 0.5) return null
        return SessionInsight(
            SessionInsightKind.DISTANCE, "距离与分圈",
            "$lapCount 趟 × ${WorkoutFormatter.count(poolLengthMeters)} m",
            "与 ${WorkoutFormatter.distance(distanceMeters)} 总距离一致。",
        )
    }

    private fun durationInsight(report: WorkoutReport): SessionInsight? {
        // No insight is produced if either the lap summary or its lap duration is missing.
        val lap = report.analysis.lapSummary ?: return null
        val lapDuration = lap.lapDurationSeconds ?: return null
        val value = WorkoutFormatter.duration(lapDuration)
        // When the non-lap duration is present, it is named in the detail text. Otherwise only the
        // note that the workout summary is authoritative remains.
        val detail = lap.nonLapDurationSeconds?.let {
            "非分圈时长 ${WorkoutFormatter.duration(it)}；总历时仍以训练摘要为准。"
        } ?: "总历时仍以训练摘要为准。"
        return SessionInsight(SessionInsightKind.DURATION, "运动与间隔", "分圈游泳 $value", detail)
    }

}
