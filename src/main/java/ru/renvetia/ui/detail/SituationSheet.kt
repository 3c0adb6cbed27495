/*
 * Shows fuel reports as a list in a modal bottom sheet. SituationSheet draws a title, then either
 * an empty-state message or one ReportRow per report, in list order. Each ReportRow puts the fuel
 * kind and a detail line on the left and the colored status on the right. Dismissal is passed to
 * the caller through onDismiss.
 */
package ru.renvetia.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.renvetia.core.Timestamps
import ru.renvetia.domain.FuelReport
import ru.renvetia.ui.theme.FuelAvailabilityColor
import ru.renvetia.ui.theme.surface
import ru.renvetia.ui.theme.textPrimary
import ru.renvetia.ui.theme.textSecondary
import ru.renvetia.ui.theme.textTertiary

/**
 * Полная «ситуация по АЗС» — все отметки списком в нижнем листе.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SituationSheet(reports: List<FuelReport>, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        // Height is capped at 480 dp and the column scrolls, so long lists stay inside the sheet.
        // The scroll modifier comes before the padding, so the padding sits inside the scrolled
        // content and scrolls with it.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 480.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            Text("Ситуация", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            if (reports.isEmpty()) {
                Text("Пока нет отметок", color = textSecondary, fontSize = 14.sp)
            } else {
                // Rows are built eagerly with forEach in a scrolling Column rather than a lazy
                // list, so every report is composed even when it is off screen.
                reports.forEach { r -> ReportRow(r) }
            }
        }
    }
}

@Composable
private fun ReportRow(report: FuelReport) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(Modifier.padding(end = 12.dp)) {
            Text(report.fuelKind.title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Only fields that are set join the detail line, always starting with the age. For
            // example, a report with a queue and a 20-liter limit gives "age · queue title · лимит
            // 20 л", while one with neither shows just the age.
            val meta = buildList {
                add(Timestamps.relative(report.createdAt))
                report.queue?.let { add(it.shortTitle) }
                // Zero or negative limits show the no-limit label, not a number.
                report.limitLiters?.let { add(if (it <= 0) "без лимита" else "лимит $it л") }
                report.deliveryAt?.let { add("подвоз ~${Timestamps.until(it)}") }
            }.joinToString(" · ")
            Text(meta, color = textTertiary, fontSize = 11.sp)
        }
        // The status color comes from the status rank passed to FuelAvailabilityColor, not from
        // the status value itself.
        Text(
            report.status.title,
            color = FuelAvailabilityColor(report.status.rank),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
