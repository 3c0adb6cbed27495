/*
 * Lists regions with their station counts in a modal bottom sheet. The current region is marked
 * with a check, accent colour and semibold text. Tapping a row first reports the region through
 * onSelect and then calls onDismiss; swiping or tapping outside the sheet also goes to onDismiss.
 * The caller owns visibility, so the sheet disappears only once the caller stops composing it.
 */
package ru.renvetia.ui.stations

import androidx.compose.foundation.clickable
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
import ru.renvetia.data.RegionCount
import ru.renvetia.ui.theme.accent
import ru.renvetia.ui.theme.surface
import ru.renvetia.ui.theme.textPrimary
import ru.renvetia.ui.theme.textSecondary

/** Выбор региона в нижнем листе; выбор закрывает лист. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegionPickerSheet(
    regions: List<RegionCount>,
    selected: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        // The list is capped at 480 dp tall and scrolls beyond that, so long region lists don't
        // fill the whole screen.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 480.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            Text("Регион", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // With no regions, only this message is shown; the loop below draws nothing.
            if (regions.isEmpty()) {
                Text("Регионы ещё не загружены", color = textSecondary, fontSize = 14.sp)
            }
            regions.forEach { r ->
                val isSelected = r.region == selected
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The choice is handed on before the dismiss call, so it is recorded
                            // even though the caller removes the sheet right after.
                            onSelect(r.region)
                            onDismiss()
                        }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (isSelected) "✓ ${r.region}" else r.region,
                        modifier = Modifier.weight(1f),
                        color = if (isSelected) accent else textPrimary,
                        fontSize = 15.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    // The count is shown as a plain number, right-aligned by the weighted name
                    // text.
                    Text(r.count.toString(), color = textSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}
