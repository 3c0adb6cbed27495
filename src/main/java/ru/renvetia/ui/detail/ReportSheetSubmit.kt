package ru.renvetia.ui.detail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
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
     * The sheet closes only after submit returns; any thrown exception but cancellation leaves it
     * open with an error.
     */
    suspend operator fun invoke() {
        submitting.value = true
        try {
            repo.submit(rows)
            onSubmitted()
            onDismiss()
        } catch (e: CancellationException) {
            submitting.value = false
            throw e
        } catch (e: Exception) {
            error.value = mapSubmitError(e)
        }
        submitting.value = false
    }
}
