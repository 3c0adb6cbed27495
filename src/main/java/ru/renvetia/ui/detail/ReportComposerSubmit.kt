/*
 * Sends a fixed batch of report rows once a session is confirmed, then clears the user's selection
 * and fires the success callback. All Compose state passed in is shared with the UI: submitting
 * marks the busy period and message receives user-facing error text.
 */
package ru.renvetia.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CancellationException
import ru.renvetia.core.AppReview
import ru.renvetia.data.FuelReportInsert
import ru.renvetia.data.ReportsRepository
import ru.renvetia.domain.FuelKind

/** Submit click handler for [ReportComposer]. */
internal class ReportComposerSubmit(
    private val ensureSession: suspend () -> Boolean,
    private val repo: ReportsRepository,
    private val rows: List<FuelReportInsert>,
    private val picked: SnapshotStateList<Int>,
    private val pickedFuels: SnapshotStateList<FuelKind>,
    private val onSubmitted: () -> Unit,
    private val submitting: MutableState<Boolean>,
    private val pickedLimit: MutableState<Int?>,
    private val pickedDelivery: MutableState<Int?>,
    private val message: MutableState<String>
) {
    suspend operator fun invoke() {
        submitting.value = true
        try {
            // A false session answer becomes an exception whose message is "no-session". The catch
            // below turns that marker into the connectivity text instead of passing it to
            // mapSubmitError.
            if (!ensureSession()) throw IllegalStateException("no-session")
            repo.submit(rows)
        } catch (e: CancellationException) {
            // The busy flag is cleared before cancellation is rethrown, so the button is not left
            // in its sending state while the coroutine still ends as cancelled.
            submitting.value = false
            throw e
        } catch (e: Exception) {
            message.value = if (e.message == "no-session") "Не удалось начать сессию. Проверьте интернет." else mapSubmitError(e)
            submitting.value = false
            return
        }
        // The selection reset runs only after a successful submit. If a step here throws, message
        // is set, but the rows have already been sent.
        try {
            picked.clear()
            pickedFuels.clear()
            pickedLimit.value = null
            pickedDelivery.value = null
            AppReview.registerPositiveEvent()
            onSubmitted()
        } catch (e: Exception) {
            message.value = if (e.message == "no-session") "Не удалось начать сессию. Проверьте интернет." else mapSubmitError(e)
        }
        submitting.value = false
    }
}
