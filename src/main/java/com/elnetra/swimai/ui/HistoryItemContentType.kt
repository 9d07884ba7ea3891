/*
 * Maps a list index to a content type by applying the wrapped function to the workout at that
 * index.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.WorkoutSummary

class HistoryItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<WorkoutSummary>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
