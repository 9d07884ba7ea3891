/*
 * Decides whether another page of workouts should be fetched.
 */
package com.elnetra.swimai.network

object WorkoutPagination {
    const val pageSize: Int = 100

    /**
     * A partly filled last page stops paging, whatever total says.
     */
    fun shouldRequestNextPage(loadedCount: Int, total: Int, lastPageCount: Int): Boolean =
        lastPageCount == pageSize && loadedCount < total
}
