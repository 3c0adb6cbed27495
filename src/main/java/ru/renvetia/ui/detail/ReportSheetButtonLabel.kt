package ru.renvetia.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Submit button label for [ReportSheet]: "Отправка…" while submitting, else "Отправить". */
internal class ReportSheetButtonLabel(private val submitting: MutableState<Boolean>) {
    /**
     * Reading submitting.value here makes the label recompose whenever the submit state changes.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (submitting.value) "Отправка…" else "Отправить"
        )
    }
}
