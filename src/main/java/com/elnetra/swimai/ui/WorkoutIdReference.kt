/*
 * Property reference to WorkoutSummary.id whose get casts the receiver, so any other argument type
 * throws ClassCastException.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.WorkoutSummary
import kotlin.jvm.internal.PropertyReference1Impl

internal object WorkoutIdReference : PropertyReference1Impl(WorkoutSummary::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as WorkoutSummary).id
    }
}
