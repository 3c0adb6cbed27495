package ru.renvetia.ui.detail

import androidx.compose.runtime.MutableState
import ru.renvetia.data.FuelReportInsert
import ru.renvetia.data.ReportsRepository

/** Submit click handler for [ReportSheet]. */
internal class ReportSheetSubmit(
    private val repo: ReportsRepository,
    private val rows: List<FuelReportInsert>,
    private val onSubmitted: () -> Unit,
    private val onDismiss: () -> Unit,
    private val submitting: MutableState<Boolean>,
    private val error: MutableState<String?>
) {
    /**
     * The sheet closes only after submit returns; any thrown exception leaves it open with an
     * error.
     */
    suspend operator fun invoke() {
        submitting.value = true
        try {
            repo.submit(rows)
            onSubmitted()
            onDismiss()
        } catch (e: Exception) {
            error.value = mapSubmitError(e)
        }
        submitting.value = false
    }
}
