/*
 * Function that ignores its argument and returns null for any input.
 */
package com.elnetra.swimai.ui

object HistoryNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
