/*
 * Shows a full-screen onboarding flow with a skip link, a horizontal pager that shows one entry of
 * the fixed pages list per page, a row of indicator dots and a bottom button. The pager state is
 * the one source of truth: the dots, the button label and the button action all read
 * state.currentPage, so a swipe or a tap updates them together on recomposition. The flow is left
 * only through onDone, either from the skip link or from the button on the last page.
 */
package ru.renvetia.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.renvetia.ui.theme.accent
import ru.renvetia.ui.theme.border
import ru.renvetia.ui.theme.canvasTop
import ru.renvetia.ui.theme.textSecondary
import ru.renvetia.ui.theme.textTertiary

/** Content of a single onboarding page. */
private data class OnboardingPage(val emoji: String, val title: String, val desc: String)

/**
 * List order sets page order, and its size drives the page count, the number of dots and the
 * last-page check, so adding or removing an entry needs no other change.
 */
private val pages = listOf(
    OnboardingPage("🗺️", "Где есть бензин — сейчас", "Живая карта АЗС России: видно, где топливо есть, где очередь, а где уже пусто."),
    OnboardingPage("⛽", "Отмечайте ситуацию", "Заметили наличие или очередь — отметьте в пару касаний. Без регистрации. Это помогает другим водителям."),
    OnboardingPage("🔔", "Не пропустите завоз", "Добавляйте АЗС в избранное и получайте уведомление, когда там снова появится топливо."),
    OnboardingPage("🏆", "Копите уровни и бонусы", "За каждую полезную отметку — опыт и баллы. Скоро их можно будет обменять на призы."),
)

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    /**
     * pageCount is a lambda the pager reads, returning 4 for the four entries here.
     */
    val state = rememberPagerState(pageCount = { pages.size })
    /**
     * A scope tied to this composition is needed because animateScrollToPage is a suspend function
     * and cannot run directly inside onClick.
     */
    val scope = rememberCoroutineScope()

    Column(
        Modifier
            .fillMaxSize()
            .background(canvasTop)
            .statusBarsPadding()
            .padding(16.dp),
    ) {
        // The skip link calls onDone at once from any page and bypasses the remaining pages.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Text(
                "Пропустить",
                color = textTertiary,
                fontSize = 15.sp,
                modifier = Modifier.clickable { onDone() }.padding(8.dp),
            )
        }

        // weight(1f) gives the pager all the height left after the skip row, dots and button,
        // which keeps those controls pinned at the top and bottom.
        HorizontalPager(state = state, modifier = Modifier.weight(1f)) { page ->
            val p = pages[page]
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(p.emoji, fontSize = 72.sp)
                Spacer(Modifier.height(20.dp))
                Text(
                    p.title,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 32.sp,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    p.desc,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    color = textSecondary,
                    lineHeight = 23.sp,
                )
            }
        }

        // page dots
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            pages.indices.forEach { i ->
                val active = state.currentPage == i
                Box(
                    Modifier
                        .padding(horizontal = 4.dp)
                        .size(if (active) 10.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (active) accent else border),
                )
            }
        }

        // With four pages, isLast is true only when currentPage is 3, and using >= also covers any
        // index past the end.
        val isLast = state.currentPage >= pages.size - 1
        // On pages 0 to 2 a tap animates forward one page, for example from 1 to 2, and on the
        // last page it calls onDone instead.
        Button(
            onClick = {
                if (isLast) onDone() else scope.launch { state.animateScrollToPage(state.currentPage + 1) }
            },
            modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) {
            // The label follows isLast: "Далее" until the last page, then "Начать".
            Text(if (isLast) "Начать" else "Далее", fontWeight = FontWeight.Bold)
        }
    }
}
