package com.elnetra.swimai.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnetra.swimai.WorkoutFormatter
import com.elnetra.swimai.network.WorkoutSummary
import java.text.DateFormat
import java.util.Date

// A titled card of the native screens.
@Composable
internal fun InfoCard(title: String, body: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(body)
        }
    }
}

// One workout of the history list: date, distance and pace; a tap opens it.
private val workoutHistoryCard: @Composable (WorkoutSummary, () -> Unit) -> Unit = { workout, onOpen ->
    Card(onClick = onOpen, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(DateFormat.getDateTimeInstance().format(Date(workout.startDate)), fontWeight = FontWeight.Bold)
            Text(WorkoutFormatter.distance(workout.distanceMeters))
            Text(WorkoutFormatter.pace(workout.averagePaceSecondsPer100m))
        }
    }
}

/**
 * HistoryWorkoutItem calls the card in its compiled form, with the composer and change flags, which
 * is the form a composable lambda of two parameters takes at run time.
 */
@Suppress("UNCHECKED_CAST")
internal fun WorkoutHistoryCard(workout: WorkoutSummary, onOpen: () -> Unit, composer: Composer, changed: Int) =
    (workoutHistoryCard as Any as (WorkoutSummary, () -> Unit, Composer, Int) -> Unit)(workout, onOpen, composer, changed)
