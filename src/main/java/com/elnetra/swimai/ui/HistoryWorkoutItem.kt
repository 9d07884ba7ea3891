/*
 * Renders one row of a lazy workout history list: the index picks a workout from the list, and a
 * WorkoutHistoryCard shows it. Change flags for the scope and the index decide whether the row
 * runs or is skipped. When it runs, a remembered WorkoutOpenAction ties the open callback to that
 * workout for the card's click.
 */
package com.elnetra.swimai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.elnetra.swimai.network.WorkoutSummary

class HistoryWorkoutItem(
    private val items: List<WorkoutSummary>,
    private val onOpenWorkout: (WorkoutSummary) -> (Unit)
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Change flags: bits for the scope first, then for the index
        var dirty = changed
        // If the caller left the scope bits unset, the composer is asked: 4 means changed, 2 means
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Likewise for the index: 32 if changed, 16 if not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Runs unless dirty masked with 0x93 equals 146; for changed 0 with nothing new, dirty is
        // 2 or 16, which is 18, so the body still runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val item = items[index]
            composer.startReplaceGroup(242157788)
            sourceInformation(composer, "CN(workout)*78@4045L26,78@4017L54:MainScreens.kt#by7plo")
            sourceInformationMarkerStart(composer, 1670380395, "CC(remember):MainScreens.kt#9igjgp")
            // The open action is kept across recompositions until the callback or the workout changes
            val invalid = composer.changed(onOpenWorkout) or composer.changedInstance(item)
            var remembered = composer.rememberedValue()
            // Built on the first composition, when the slot is still empty, and again whenever
            // either input differs.
            if (invalid || remembered === Composer.Empty) {
                remembered = WorkoutOpenAction(onOpenWorkout, item)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            WorkoutHistoryCard(item, onOpen, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Skips the row, leaving its earlier output in place.
        composer.skipToGroupEnd()
    }
}
