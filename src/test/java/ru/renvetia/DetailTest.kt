/*
 * Drives a station's detail screen end to end against the backend. Each test inserts reports
 * first, opens a station from the list, and then checks the lines that the reports and station
 * data produce. One test holds back one station's report requests so that a late answer would meet
 * a different open station.
 */
package ru.renvetia

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DetailTest : AppTest() {
    @Test
    fun detailShowsFuelsCommunityStatusQueueLimitDeliveryAndHours() {
        // One report on msk-2 with a queue, a limit and a delivery two hours ahead; each becomes
        // its own line, and "Ситуация · 1" counts it.
        insertReports(
            "station_id, fuel_kind, status, queue, limit_liters, delivery_at",
            "select 'msk-2', 'ai92', 'available', 'min30', 20, now() + interval '2 hours'",
        )
        openStation("Роснефть Варшавка")
        waitForText("Ситуация · 1")
        // The prices are formatted as the screen shows them, two decimals and ₽, in the default
        // locale.
        val prices = listOf(54.5, 59.8, 29.9).map { "%.2f ₽".format(it) }
        listOf(
            "Варшавское шоссе, 118, Москва, Москва", "Часы работы: Пн-Пт 07:00-22:00; Сб-Вс 08:00-21:00",
            "водители: есть, подтверждений 1 · лимит 20 л", "Очередь: ~30 мин", "Лимит: 20 л", "Подвоз: через ~2 часа",
        ).plus(prices).forEach { assertTrue(it, shows(it, substring = true)) }
        tap("← Назад")
        assertFalse(shows("Что сейчас на АЗС?"))
    }

    @Test
    fun aStationOpenedWhileTheLastOneStillLoadsKeepsItsOwnReports() {
        insertReports("station_id, fuel_kind, status", "select 'msk-1', 'ai92', 'available'")
        tap("Список")
        waitForText("Лукойл №101")
        // msk-1's report requests come back two seconds late, and by then Роснефть is open;
        // pass(3000) outlasts the delay, and the count must still read 0.
        slowRequests("station_id", "eq.msk-1") {
            openStation("Лукойл №101")
            tap("← Назад")
            openStation("Роснефть Варшавка")
            pass(3000)
        }
        assertTrue(shows("Ситуация · 0"))
    }

    @Test
    fun situationSheetListsEveryRecentReport() {
        insertReports("station_id, fuel_kind, status, queue", "select 'msk-2', 'ai92', 'available', 'hour'")
        // A limit of 0 litres reads "без лимита", and the queue value "hour" reads "очередь больше
        // часа".
        insertReports("station_id, fuel_kind, status, limit_liters", "select 'msk-2', 'gas', 'limited', 0")
        openStation("Роснефть Варшавка")
        tap("Ситуация · 2")
        waitForText("только что · очередь больше часа")
        waitForText("только что · без лимита")
    }

    @Test
    fun favouriteToggledOnTheDetailIsKeptAcrossAStartAndListedOnTheProfile() {
        openStation("Лукойл №101")
        tap("☆ В избранное")
        waitForText("★ В избранном")
        // restart makes the stores re-read what was saved, so the star has to come back from
        // storage.
        restart()
        tap("Профиль")
        waitForText("Лукойл №101")
    }
}
