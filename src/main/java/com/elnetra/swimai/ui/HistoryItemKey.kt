/*
 * Maps an index to an item key by applying the wrapped function to that workout.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.WorkoutSummary

class HistoryItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<WorkoutSummary>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
