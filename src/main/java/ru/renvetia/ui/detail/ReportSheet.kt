/*
 * Builds two ways to report fuel conditions at a station, and both turn a user's choices into a
 * list of FuelReportInsert rows. ReportComposer is an inline form: four situation cards set one
 * availability for a chosen set of fuels, with optional queue, limit and delivery offset. It hands
 * the rows to ReportComposerSubmit along with its mutable state holders. ReportSheet is a modal
 * sheet that collects a separate status for each fuel and sends only the fuels the user marked,
 * through ReportsRepository.submit. Both show failures through mapSubmitError and share the Chip
 * pill.
 */
package ru.renvetia.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZonedDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.renvetia.core.Timestamps
import ru.renvetia.data.FuelReportInsert
import ru.renvetia.data.ReportsRepository
import ru.renvetia.domain.FuelAvailability
import ru.renvetia.domain.FuelKind
import ru.renvetia.domain.QueueLevel
import ru.renvetia.domain.Station
import ru.renvetia.ui.theme.FuelAvailabilityColor
import ru.renvetia.ui.theme.accent
import ru.renvetia.ui.theme.border
import ru.renvetia.ui.theme.negative
import ru.renvetia.ui.theme.positive
import ru.renvetia.ui.theme.surface
import ru.renvetia.ui.theme.surfaceSecondary
import ru.renvetia.ui.theme.textPrimary
import ru.renvetia.ui.theme.textSecondary
import ru.renvetia.ui.theme.warning

/**
 * Status choices offered for each fuel in ReportSheet, shown left to right in this order.
 */
private val reportStatuses = listOf(
    FuelAvailability.AVAILABLE, FuelAvailability.LIMITED, FuelAvailability.UNAVAILABLE,
)

/** Situation-aware "Что сейчас на АЗС?" composer. */
@Composable
fun ReportComposer(
    station: Station,
    ensureSession: suspend () -> Boolean,
    onSubmitted: () -> Unit,
) {
    // The scope is tied to this composition, so its launched submits are cancelled when the
    // composable leaves.
    val scope = rememberCoroutineScope()
    val repo = remember { ReportsRepository() }

    // Keyed on station.id, so the fuel list is rebuilt for a new station. The fallback keeps the
    // list non-empty, so a submit always has at least one target fuel.
    val fuels = remember(station.id) {
        station.sortedFuels.map { it.kind }.ifEmpty {
            listOf(FuelKind.AI92, FuelKind.AI95, FuelKind.DIESEL)
        }
    }
    // Situation card keys: 0 OK, 1 queue, 2 limit, 3 exclusive "No fuel".
    val selected = remember { mutableStateListOf<Int>() }
    // An empty list means "all fuels", which is the state the "Все" chip shows as selected.
    val fuelKinds = remember { mutableStateListOf<FuelKind>() }
    // ReportComposerSubmit updates these states; the vars below read and write them.
    val limitState = remember { mutableStateOf<Int?>(null) }
    val deliveryState = remember { mutableStateOf<Int?>(null) }
    val submittingState = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }
    // These property delegates read and write the same holders that go to ReportComposerSubmit, so
    // changes made there appear here on recomposition.
    var limitLiters by limitState
    var deliveryHours by deliveryState
    val submitting by submittingState
    var message by messageState

    // Card 3 excludes the others. With [0,1], tapping 3 gives [3], and tapping 3 again gives [].
    // With [3], tapping 0 removes 3 and gives [0]. Cards 0–2 toggle freely alongside each other.
    // Every tap clears the error message.
    fun toggleCard(i: Int) {
        message = ""
        if (i == 3) {
            val was = 3 in selected
            selected.clear()
            if (!was) selected.add(3)
        } else {
            selected.remove(3)
            if (i in selected) selected.remove(i) else selected.add(i)
        }
    }

    // When "No fuel" is selected, the fuel chips are hidden and every listed fuel is reported as
    // UNAVAILABLE.
    val noFuel = 3 in selected

    Column(modifier = Modifier.fillMaxWidth()) {
        Text("Что сейчас на АЗС?", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text("Отметьте прямо здесь — появится на карте для водителей", color = textSecondary, fontSize = 13.sp)

        Spacer(Modifier.height(12.dp))
        // 2×2 grid.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // IntrinsicSize.Min on the row, together with fillMaxHeight in SituationCard, makes
            // both cards as tall as the taller one, even when a subtitle wraps. weight(1f) splits
            // the width equally.
            SituationCard("Есть топливо", "Работает как обычно", positive, 0 in selected, Modifier.weight(1f)) { toggleCard(0) }
            SituationCard("Очередь", "Большая очередь", warning, 1 in selected, Modifier.weight(1f)) { toggleCard(1) }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The colour comes from FuelAvailabilityColor by rank, the same source ReportSheet
            // uses for its LIMITED chip, so the two screens match.
            SituationCard("Мало топлива", "Есть, но ограниченно", FuelAvailabilityColor(FuelAvailability.LIMITED.rank), 2 in selected, Modifier.weight(1f)) { toggleCard(2) }
            SituationCard("Нет топлива", "Топлива нет", negative, 3 in selected, Modifier.weight(1f)) { toggleCard(3) }
        }

        // Everything below the grid appears only after at least one card is chosen, so a submit
        // always has a situation to send.
        if (selected.isNotEmpty()) {
            if (!noFuel) {
                Spacer(Modifier.height(14.dp))
                Text(
                    if (2 in selected) "Какое топливо ещё осталось?" else "Какое топливо есть?",
                    color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping "Все" empties fuelKinds, which again means every fuel in the list.
                    Chip("Все", fuelKinds.isEmpty(), accent) { fuelKinds.clear() }
                    // Chip labels drop the "АИ-" prefix, so a title "АИ-95" shows as "95". Titles
                    // without the prefix stay as they are.
                    fuels.forEach { k ->
                        Chip(k.title.removePrefix("АИ-"), k in fuelKinds, accent) {
                            if (k in fuelKinds) fuelKinds.remove(k) else fuelKinds.add(k)
                        }
                    }
                }
            }

            // The limit question appears only while card 2 is selected.
            if (2 in selected) {
                Spacer(Modifier.height(14.dp))
                Text("Лимит на машину?", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The value 0 means no limit, the same value ReportSheet sends for its "Лимита
                    // нет" chip. Tapping the selected chip again resets the limit to null, meaning
                    // "not stated".
                    listOf("Лимита нет" to 0, "10 л" to 10, "20 л" to 20, "30 л" to 30, "50 л" to 50).forEach { (l, v) ->
                        Chip(l, limitLiters == v, accent) { limitLiters = if (limitLiters == v) null else v }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            Text("Скоро подвоз? (необязательно)", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // These are hour offsets from the moment of sending, not clock times. Tapping the
                // selected chip again clears the choice.
                listOf(1, 2, 3, 5).forEach { h ->
                    Chip("через ~$h ч", deliveryHours == h, accent) { deliveryHours = if (deliveryHours == h) null else h }
                }
            }

            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    message = ""
                    val availability = when {
                        // Precedence: "No fuel" wins, then card 2, otherwise AVAILABLE. For
                        // example, cards 0 and 2 give LIMITED, and cards 0 and 1 give AVAILABLE
                        // with the HOUR queue level.
                        noFuel -> FuelAvailability.UNAVAILABLE
                        2 in selected -> FuelAvailability.LIMITED
                        else -> FuelAvailability.AVAILABLE
                    }
                    val queueLevel = if (!noFuel && 1 in selected) QueueLevel.HOUR else null
                    val targets = if (!noFuel && fuelKinds.isNotEmpty()) fuels.filter { it in fuelKinds } else fuels
                    val deliveryAt = deliveryHours?.let { h -> Timestamps.toIso(Instant.now().plusSeconds(h * 3600L)) }
                    val rows = targets.map {
                        // One row goes out per target fuel, and all rows share the same status,
                        // queue and deliveryAt. deliveryAt is computed once as now plus h hours,
                        // so 3 adds 10800 seconds. Targets keep the order of fuels.
                        FuelReportInsert(
                            stationId = station.id,
                            fuelKind = it.wire,
                            status = availability.wire,
                            queue = queueLevel?.wire,
                            // The limit is asked only with card 2, so it goes out only with it.
                            limitLiters = limitLiters.takeIf { 2 in selected },
                            deliveryAt = deliveryAt,
                        )
                    }
                    scope.launch {
                        // Rows are built at tap time, before the coroutine starts, so later edits
                        // to the form do not change what is sent. The value returned by
                        // ReportComposerSubmit(...) is invoked right away inside the coroutine.
                        ReportComposerSubmit(
                            ensureSession, repo, rows, selected, fuelKinds, onSubmitted,
                            submittingState, limitState, deliveryState, messageState,
                        )()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting,
                colors = ButtonDefaults.buttonColors(containerColor = accent),
            ) { Text(if (submitting) "Отправляем…" else "Отправить", fontWeight = FontWeight.Bold) }
            // The message is cleared on each new submit and on each card tap.
            if (message.isNotEmpty()) { Spacer(Modifier.height(6.dp)); Text(message, color = negative, fontSize = 13.sp) }
            Spacer(Modifier.height(6.dp))
            Text("Ваше сообщение анонимно и помогает другим водителям", color = textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * A card that draws a thicker border in its own colour when selected, and a 1dp neutral border
 * otherwise.
 */
@Composable
private fun SituationCard(
    title: String,
    subtitle: String,
    color: Color,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    // The order of modifiers matters. Clipping comes first so the background and click ripple
    // follow the rounded shape, and padding comes last so the padded area is clickable too.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(shape)
            .background(surface)
            .border(if (selected) 2.dp else 1.dp, if (selected) color else border, shape)
            .clickable { onClick() }
            .padding(14.dp),
    ) {
        // The icon tile is tinted with the card colour at 15% alpha.
        Box(
            modifier = Modifier
                .size(40.dp).clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) { Text("⛽", fontSize = 18.sp) }
        Spacer(Modifier.height(8.dp))
        Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = textSecondary, fontSize = 12.sp)
    }
}

@Composable
private fun Chip(text: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    // A 50 percent corner radius turns the chip into a pill whatever its width.
    val shape = RoundedCornerShape(50)
    Text(
        text = text,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) color else surfaceSecondary)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) Color.White else textPrimary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Bottom sheet with one availability per fuel, plus queue, limit, delivery time and a free-text field. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportSheet(station: Station, onDismiss: () -> Unit, onSubmitted: () -> Unit) {
    val scope = rememberCoroutineScope()
    val repo = remember { ReportsRepository() }

    // Unlike the composer, an unknown fuel set falls back to every FuelKind entry.
    val fuels = remember(station.id) {
        if (station.hasKnownFuels) station.sortedFuels.map { it.kind } else FuelKind.entries.toList()
    }
    // Only fuels with an entry here become rows. A fuel with no entry is not reported at all.
    val statuses = remember { mutableStateMapOf<FuelKind, FuelAvailability>() }
    var queue by remember { mutableStateOf<QueueLevel?>(null) }
    var noLimit by remember { mutableStateOf(false) }
    var limitText by remember { mutableStateOf("") }
    var deliveryOn by remember { mutableStateOf(false) }
    var deliveryTime by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // submit snapshots the form into inserts, then sends them in a coroutine. For each row, the
    // limit is 0 when noLimit is set, otherwise the typed number. An empty or non-numeric field
    // gives null. A blank comment is sent as a null restriction.
    fun submit() {
        message = null
        val inserts = statuses.map { (kind, availability) ->
            FuelReportInsert(
                stationId = station.id,
                fuelKind = kind.wire,
                status = availability.wire,
                restriction = comment.takeIf { it.isNotBlank() },
                queue = queue?.wire,
                limitLiters = if (noLimit) 0 else limitText.toIntOrNull(),
                deliveryAt = if (deliveryOn) parseTimeToIso(deliveryTime) else null,
            )
        }
        // The submitting flag disables the button while the request runs, and finally resets it on
        // every outcome.
        scope.launch {
            submitting = true
            try {
                repo.submit(inserts)
                // The success callback runs before the sheet closes. If the request fails, the
                // sheet stays open and shows the mapped message instead.
                onSubmitted(); onDismiss()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine, such as one cancelled when
                // the sheet leaves composition, stops normally and does not fall through to the
                // generic Exception branch as a network error.
                throw e
            } catch (e: Exception) {
                message = mapSubmitError(e)
            } finally { submitting = false }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        // Height is capped at 600dp, and the content scrolls inside that cap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 600.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            Text("Ситуация обновилась", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("Отметьте, что видите. Хотя бы одно топливо.", color = textSecondary, fontSize = 13.sp)

            Spacer(Modifier.height(12.dp))
            fuels.forEach { kind ->
                Text(kind.title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Tapping the status already chosen for a fuel removes its entry, so that fuel
                    // is no longer reported.
                    reportStatuses.forEach { s ->
                        Chip(s.title, statuses[kind] == s, FuelAvailabilityColor(s.rank)) {
                            if (statuses[kind] == s) statuses.remove(kind) else statuses[kind] = s
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            Text("Очередь", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                QueueLevel.entries.forEach { q ->
                    Chip(q.title, queue == q, accent) { queue = if (queue == q) null else q }
                }
            }
            Spacer(Modifier.height(12.dp))

            Text("Лимит отпуска", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Turning on "Лимита нет" erases any typed limit and hides the field.
                Chip("Лимита нет", noLimit, accent) { noLimit = !noLimit; if (noLimit) limitText = "" }
                Spacer(Modifier.width(8.dp))
                if (!noLimit) {
                    // Input is limited to digits with at most 3 characters, so the parsed limit
                    // ranges from 0 to 999 litres.
                    OutlinedTextField(
                        value = limitText,
                        onValueChange = { v -> limitText = v.filter { it.isDigit() }.take(3) },
                        modifier = Modifier.width(120.dp),
                        placeholder = { Text("До", fontSize = 13.sp) },
                        singleLine = true,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("л в руки", color = textSecondary, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(12.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Switching this off keeps the typed time in the field, but submit ignores it
                // while deliveryOn is false.
                Chip("Скоро подвоз", deliveryOn, accent) { deliveryOn = !deliveryOn }
                Spacer(Modifier.width(8.dp))
                if (deliveryOn) {
                    // Input is capped at 5 characters, the length of "HH:mm". An unparseable time
                    // is sent as a null deliveryAt with no error shown.
                    OutlinedTextField(
                        value = deliveryTime,
                        onValueChange = { deliveryTime = it.take(5) },
                        modifier = Modifier.width(120.dp),
                        placeholder = { Text("чч:мм") },
                        singleLine = true,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))

            OutlinedTextField(
                value = comment,
                onValueChange = { comment = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Комментарий (необязательно)") },
                placeholder = { Text("Например: взяли 60 л") },
                singleLine = true,
            )

            Spacer(Modifier.height(16.dp))
            message?.let { Text(it, color = negative, fontSize = 13.sp); Spacer(Modifier.height(8.dp)) }

            // The button is enabled only when at least one fuel has a status, which enforces the
            // "at least one fuel" hint.
            Button(
                onClick = ::submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = statuses.isNotEmpty() && !submitting,
                colors = ButtonDefaults.buttonColors(containerColor = accent),
            ) { Text(if (submitting) "Отправляем…" else "Отправить", fontWeight = FontWeight.Bold) }
        }
    }
}

/** Parse "HH:mm" into the nearest future instant (today, or tomorrow if already passed). */
private fun parseTimeToIso(text: String): String? {
    // The pattern accepts a 1–2 digit hour and a 2 digit minute after trimming, such as "9:05" or
    // "21:30". Anything else gives null.
    val m = Regex("^(\\d{1,2}):(\\d{2})$").find(text.trim()) ?: return null
    val h = m.groupValues[1].toInt()
    val min = m.groupValues[2].toInt()
    // Values such as "24:00" or "12:60" match the pattern but are rejected here.
    if (h > 23 || min > 59) return null
    // The current time uses the system default time zone, so the entered time is read as local
    // wall-clock time.
    val now = ZonedDateTime.now()
    var target = now.withHour(h).withMinute(min).withSecond(0).withNano(0)
    // A time already passed today rolls to tomorrow. At 18:30, "9:05" becomes 09:05 the next day,
    // while "20:00" stays today.
    if (target.isBefore(now)) target = target.plusDays(1)
    return Timestamps.toIso(target.toInstant())
}

/** Maps a submit failure to a user-facing message; policy and rate-limit errors get their own text. */
fun mapSubmitError(e: Exception): String {
    // A null message becomes an empty string and falls to the generic text. Matching is done on
    // substrings of the lowercased message.
    val msg = (e.message ?: "").lowercase()
    // For example, "HTTP 429 Too Many Requests" contains "429" and gets the rate-limit text.
    // "timeout" matches none of the markers and gets the connection text.
    return when {
        "row-level" in msg || "policy" in msg || "429" in msg || "rate" in msg ->
            "Слишком много отметок за короткое время. Попробуйте чуть позже."
        else -> "Не удалось отправить. Проверьте соединение."
    }
}
