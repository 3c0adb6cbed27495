/*
 * Turns the composer submit flow into a plain click callback for a station sheet. A click launches
 * ReportComposerSubmit in the given scope, with the session check answered by a value fixed at
 * construction. On success the station is passed on and the sheet is then dismissed.
 */
package ru.renvetia.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.renvetia.data.ReportsRepository
import ru.renvetia.domain.FuelKind
import ru.renvetia.domain.Station
import ru.renvetia.data.FuelReportInsert

/**
 * This class implements () -> Unit, so an instance can be passed directly as an onClick.
 * hasSession and station are fixed per instance, while the MutableState and list arguments are
 * read live.
 */
class ReportSheetSubmitClick(
    private val hasSession: Boolean,
    private val picked: SnapshotStateList<Int>,
    private val pickedFuels: SnapshotStateList<FuelKind>,
    private val rows: List<FuelReportInsert>,
    private val scope: CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val pickedLimit: MutableState<Int?>,
    private val station: Station,
    private val pickedDelivery: MutableState<Int?>,
    private val onSubmitted: (Station) -> Unit,
    private val repository: ReportsRepository,
    private val onDismiss: () -> Unit,
    private val message: MutableState<String>
) : () -> Unit {
    /**
     * Each call returns right after launching its own coroutine. Nothing here stops a second
     * launch while submitting is true.
     */
    override fun invoke() {
        launchReportSheetSubmit(hasSession, picked, pickedFuels, rows, scope, submitting, pickedLimit, station, pickedDelivery, onSubmitted, repository, onDismiss, message)
    }
}

/**
 * Click handler behind [ReportSheetSubmitClick]: runs [ReportComposerSubmit] in [scope] with
 * [hasSession] as the session check's answer; on success the station is handed on and the sheet closes.
 */
internal fun launchReportSheetSubmit(
    hasSession: Boolean,
    picked: SnapshotStateList<Int>,
    pickedFuels: SnapshotStateList<FuelKind>,
    rows: List<FuelReportInsert>,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    pickedLimit: MutableState<Int?>,
    station: Station,
    pickedDelivery: MutableState<Int?>,
    onSubmitted: (Station) -> Unit,
    repository: ReportsRepository,
    onDismiss: () -> Unit,
    message: MutableState<String>,
) {
    scope.launch {
        // onSubmitted receives the station before onDismiss runs, and both run only after
        // repo.submit has returned.
        ReportComposerSubmit(
            { hasSession }, repository, rows, picked, pickedFuels, { onSubmitted(station); onDismiss() },
            submitting, pickedLimit, pickedDelivery, message,
        )()
    }
}
