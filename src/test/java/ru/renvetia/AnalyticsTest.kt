package ru.renvetia

import com.amplitude.core.Amplitude
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Test
import ru.renvetia.core.Analytics

class AnalyticsTest : AppTest() {
    companion object {
        private val client = Analytics::class.java.getDeclaredField("amplitude").apply { isAccessible = true }

        // Analytics keeps its first client for the whole sandbox: let this class's start make a new one.
        @BeforeClass @JvmStatic
        fun newClient() = client.set(Analytics, null)
    }

    /** The events the Amplitude client has taken in and keeps for upload. */
    private fun events() = runBlocking {
        val storage = (client.get(Analytics) as Amplitude).storage
        storage.rollover()
        storage.readEventsContent().map { storage.getEventsString(it) }.joinToString()
    }

    @Test
    fun appOpenedAtStartAndReportSubmittedAfterAReportReachAmplitude() {
        until { "\"event_type\":\"app_opened\"" in events() }
        openStation("Лукойл №101")
        tap("Есть топливо")
        tap("Отправить")
        until { "\"event_type\":\"report_submitted\"" in events() }
    }
}
