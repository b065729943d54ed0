/*
 * Snapshot of a saved task draft, with its start position held as a latitude-longitude pair.
 */
package com.elberex.tasks.data.model

class DraftModel(
    val taskId: Int,
    val draftId: Int,
    val saveDate: Long,
    val startGeoposition: Pair<Double, Double>,
    val startTime: Long,
)
