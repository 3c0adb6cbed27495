/*
 * Pins the app core's text rules against one fixed instant: timestamp parsing, past and future
 * wording, opening hours in Russian, region exclusion, brand logo lookup, and the user messages
 * for failed report submissions. Each test is a direct call with no runner, screen or backend set
 * up, so the tests depend on no shared state and run in any order.
 */
package ru.renvetia

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.renvetia.core.BrandLogos
import ru.renvetia.core.OpeningHours
import ru.renvetia.core.Timestamps
import ru.renvetia.domain.RegionPolicy
import ru.renvetia.ui.detail.mapSubmitError

class CoreRulesTest {
    /**
     * A fixed now keeps the wording independent of the clock; ago and inMin shift it by whole
     * minutes into the past or the future.
     */
    private val now = Instant.parse("2024-05-01T10:00:00Z")
    private fun ago(min: Long) = Timestamps.relative(now.minusSeconds(min * 60), now)
    private fun inMin(min: Long) = Timestamps.until(now.plusSeconds(min * 60), now)

    @Test
    fun parseTakesOffsetAndUtcFormsAndRejectsTheRest() {
        // 13:00 at +03:00 is the same instant as 10:00Z, so both forms must parse to now.
        assertEquals(now, Timestamps.parse("2024-05-01T13:00:00+03:00"))
        assertEquals(now, Timestamps.parse("2024-05-01T10:00:00Z"))
        assertNull(Timestamps.parse("вчера"))
        // Non-timestamp text and a blank string give null instead of throwing.
        assertNull(Timestamps.parse(" "))
    }

    @Test
    fun relativeUsesMinutesHoursDaysWithRussianPlurals() {
        // Thirty seconds, under a minute, reads as "только что" and not as "0 мин".
        assertEquals("только что", Timestamps.relative(now.minusSeconds(30), now))
        assertEquals("5 мин назад", ago(5))
        assertEquals("1 час назад", ago(60))
        // The plural form follows the number: 1 gives час, 3 gives часа, 5 gives часов.
        assertEquals("3 часа назад", ago(3 * 60))
        assertEquals("5 часов назад", ago(5 * 60))
        assertEquals("11 дней назад", ago(11 * 1440))
    }

    @Test
    fun untilRoundsToNearestHour() {
        // A time already past, here 5 minutes ago, still reads "вот-вот" and never as a negative
        // wait.
        assertEquals("вот-вот", inMin(-5))
        assertEquals("через ~45 мин", inMin(45))
        // 89 minutes is about 1.48 hours and gives 1 hour, 90 is 1.5 and gives 2, while 45 minutes
        // stays in minutes.
        assertEquals("через ~1 час", inMin(89))
        assertEquals("через ~2 часа", inMin(90))
        assertEquals("через ~12 часов", inMin(12 * 60))
    }

    @Test
    fun openingHoursInRussian() {
        assertNull(OpeningHours.humanize("  "))
        assertEquals("Круглосуточно", OpeningHours.humanize("24/7"))
        assertEquals(
            "Пн-Пт 07:00-22:00; Сб-Вс 08:00-21:00",
            OpeningHours.humanize("Mo-Fr 07:00-22:00; Sa-Su 08:00-21:00"),
        )
    }

    @Test
    fun regionPolicyMatchesStemsIgnoringCase() {
        assertTrue(RegionPolicy.isExcluded("Республика Крым"))
        assertFalse(RegionPolicy.isExcluded("Московская область"))
    }

    @Test
    fun brandLogoByTrimmedLowercaseNetwork() {
        // The network is trimmed and lowercased before lookup, and the longer name with a suffix
        // finds no logo.
        assertTrue(BrandLogos.url("  ЛУКОЙЛ ")!!.contains("Lukoil"))
        assertNull(BrandLogos.url("Лукойл-Юг"))
    }

    @Test
    fun submitErrorsSplitIntoRateLimitAndConnection() {
        assertEquals(
            "Слишком много отметок за короткое время. Попробуйте чуть позже.",
            mapSubmitError(Exception("HTTP 429 Too Many Requests")),
        )
        // A message containing 429 maps to the rate-limit text; any other exception, even one with
        // no message, maps to the connection text.
        assertEquals("Не удалось отправить. Проверьте соединение.", mapSubmitError(Exception()))
    }
}
