/*
 * Builds a fixed workout report of 22 breaststroke laps, each 50.0 long, entirely in code with no
 * network or storage. The report pairs a WorkoutSummary with a lap-analysis WorkoutAnalysis, and
 * the private lap helper fills in the arguments that are the same for every lap. The 22 laps at
 * 50.0 add up to 1,100.0, which matches the summary's fourth argument.
 */
package com.elnetra.swimai

import com.elnetra.swimai.network.LapAnalysisSummary
import com.elnetra.swimai.network.SwimLap
import com.elnetra.swimai.network.WorkoutAnalysis
import com.elnetra.swimai.network.WorkoutReport
import com.elnetra.swimai.network.WorkoutSummary

/**
 * Every caller reads the same shared report instance, because an object holds one value for the
 * whole process.
 */
object DemoWorkoutData {
    /**
     * The values are set when DemoWorkoutData is first used and never change after that.
     */
    val report = WorkoutReport(
        workout = WorkoutSummary(
            "local-2026-08-23-pool-1100m", 1_787_447_932_000L, 3_623.883556008339,
            1_100.0, 50.0, 22, 156.16, null, 654.0, 224.31729784878817, 141.88592165166682,
            "0.1-offline-fixture",
        ),
        analysis = WorkoutAnalysis(
            "LAP_ANALYSIS",
            listOf(
                lap(1, 110.13595020771027, 34, 157.0),
                lap(2, 106.63695764541626, 29, 159.38095238095238),
                lap(3, 119.6627516746521, 33, 166.95833333333334),
                lap(4, 109.60682570934296, 27, 156.65217391304347),
                lap(5, 117.75926411151886, 28, 151.17391304347825),
                lap(6, 107.88267803192139, 27, 163.6818181818182),
                lap(7, 117.57965469360352, 30, 163.88),
                lap(8, 110.79271697998047, 28, 154.1818181818182),
                lap(9, 109.75640201568604, 30, 162.22727272727272),
                lap(10, 113.95201063156128, 29, 155.5),
                lap(11, 114.86896419525146, 30, 151.52380952380952),
                lap(12, 107.49389255046844, 28, 158.95238095238096),
                lap(13, 109.78606343269348, 31, 158.95454545454547),
                lap(14, 111.72949028015137, 29, 161.6818181818182),
                lap(15, 115.48683321475983, 31, 159.2173913043478),
                lap(16, 108.58045661449432, 30, 157.66666666666666),
                lap(17, 112.68630003929138, 30, 158.9090909090909),
                lap(18, 108.37098181247711, 29, 162.9090909090909),
                lap(19, 117.49028503894806, 31, 143.2608695652174),
                lap(20, 116.7325736284256, 30, 148.7391304347826),
                lap(21, 112.56683647632599, 30, 154.7391304347826),
                lap(22, 107.93238735198975, 30, 167.0909090909091),
            ),
            LapAnalysisSummary(2_467.49027633667, 1_156.393279671669, 2, 6, 22, 22),
        ),
    )

    /**
     * Copies the stroke count into a Double, and passes the stroke count plus the lap seconds as
     * the sixth argument; for lap 1 that is 34 + 110.136 = 144.136.
     */
    private fun lap(sequence: Int, seconds: Double, stroke: Int, heart: Double) = SwimLap(
        sequence, seconds, "BREASTSTROKE", 50.0, stroke.toDouble(), stroke + seconds, heart,
    )
}
