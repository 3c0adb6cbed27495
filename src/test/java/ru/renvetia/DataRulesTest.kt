package ru.renvetia

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import io.github.jan.supabase.auth.auth
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.renvetia.core.AppPrefs
import ru.renvetia.core.AppReview
import ru.renvetia.core.AppTheme
import ru.renvetia.core.Supabase
import ru.renvetia.data.CommunityReportsCache
import ru.renvetia.data.FavoritesStore
import ru.renvetia.data.FuelReportInsert
import ru.renvetia.data.ReportsRepository
import ru.renvetia.data.StationsRepository
import ru.renvetia.domain.FuelAvailability
import ru.renvetia.domain.FuelKind
import ru.renvetia.domain.FuelOffering
import ru.renvetia.domain.QueueLevel
import ru.renvetia.domain.Station
import ru.renvetia.ui.auth.AuthViewModel
import ru.renvetia.ui.detail.ReportComposerSubmit

/** Rules on the stand-in's data and on stored preferences; every test starts with no reports. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("benzo_prefs", Context.MODE_PRIVATE)
    private val user: String

    init {
        Backend.server
        Backend.query("delete from auth.users")
        user = Backend.query("insert into auth.users default values returning id").single()!!
    }

    /** A report by [user] on msk-2 made [min] minutes ago (row security needs the caller's id). */
    private fun report(status: String, queue: String?, min: Int) = Backend.query(
        "insert into fuel_reports (station_id, fuel_kind, status, queue, created_at, user_id) " +
            "select 'msk-2', 'ai92', ?, ?, now() - make_interval(mins => ?), s::uuid " +
            "from set_config('request.jwt.claim.sub', ?, true) s",
        status, queue, min, user,
    )

    private val msk2 = Station("msk-2", fuels = listOf(FuelOffering(FuelKind.AI92)), queue = QueueLevel.NONE)
    private fun CommunityReportsCache.seen() = apply(listOf(msk2)).single()
    /** Two minutes pass for the cache. */
    private fun CommunityReportsCache.expire() = javaClass.getDeclaredField("fetchedAt")
        .apply { isAccessible = true }.set(this, Instant.now().minusSeconds(121))

    @Test
    fun cacheReloadsOnlyAfterTwoMinutes() = runBlocking {
        val cache = CommunityReportsCache()
        report("available", null, 5)
        cache.refreshIfStale()
        report("unavailable", null, 1)
        cache.refreshIfStale()
        assertEquals(FuelAvailability.AVAILABLE, cache.seen().availability(FuelKind.AI92))
        cache.expire()
        cache.refreshIfStale()
        assertEquals(FuelAvailability.UNAVAILABLE, cache.seen().availability(FuelKind.AI92))
    }

    /** Makes queries that row security touches fail on the stand-in's new connections, or lifts that. */
    private fun rowSecurity(change: String) =
        Backend.query("do $$ begin execute format('alter database %I $change', current_database()); end $$")

    @Test
    fun failedLoadKeepsTheLastReports() = runBlocking {
        val cache = CommunityReportsCache()
        report("limited", null, 5)
        cache.refreshIfStale()
        report("unavailable", null, 1)
        cache.expire()
        rowSecurity("set row_security = off")
        try {
            cache.refreshIfStale()
        } finally {
            rowSecurity("reset row_security")
        }
        assertEquals(FuelAvailability.LIMITED, cache.seen().availability(FuelKind.AI92))
    }

    @Test
    fun queueIsTheLatestOneWithinSixHours() = runBlocking {
        val cache = CommunityReportsCache()
        report("available", "hour", 7 * 60)
        cache.refreshIfStale()
        assertEquals(null, cache.seen().queue)
        report("available", "min30", 30)
        report("available", "min15", 10)
        cache.expire()
        cache.refreshIfStale()
        assertEquals(QueueLevel.MIN15, cache.seen().queue)
    }

    @Test
    fun searchDropsFilterCharacters() = runBlocking {
        val repo = StationsRepository()
        assertEquals(emptyList<Station>(), repo.searchStations("(%*)"))
        assertEquals(setOf("Лукойл"), repo.searchStations("(Лук").map { it.network }.toSet())
    }

    private val picked = mutableStateListOf(1)
    private val message = mutableStateOf("")
    private val limit = mutableStateOf<Int?>(20)
    private val row = FuelReportInsert("msk-1", "ai92", "available")
    private suspend fun submit(ensureSession: suspend () -> Boolean) = ReportComposerSubmit(
        ensureSession, ReportsRepository(), listOf(row), picked, mutableStateListOf(FuelKind.AI92),
        { error("submitted") }, mutableStateOf(false), limit, mutableStateOf(null), message,
    )()

    @Test
    fun quickReportWithoutSessionKeepsThePicks() = runBlocking {
        submit { false }
        assertEquals("Не удалось начать сессию. Проверьте интернет.", message.value)
        assertEquals(listOf(1), picked.toList())
        assertEquals(20, limit.value)
    }

    @Test
    fun quickReportPastTheRateLimitIsRefused() = runBlocking {
        Supabase.client.auth.clearSession()
        val auth = AuthViewModel()
        assertTrue(auth.ensureSession())
        ReportsRepository().submit(List(30) { row }) // the schema's limit: 30 rows in 10 minutes
        submit(auth::ensureSession)
        assertEquals("Слишком много отметок за короткое время. Попробуйте чуть позже.", message.value)
        assertEquals(listOf(1), picked.toList())
    }

    @Test
    fun unreadableFavoritesStartEmpty() {
        prefs.edit().putString("benzo_favorites", "[{\"id\":").commit()
        FavoritesStore.init(context)
        assertEquals(emptyList<Any>(), FavoritesStore.favorites.value)
    }

    @Test
    fun unknownStoredThemeFallsBackToSystem() {
        AppPrefs.setTheme(AppTheme.DARK)
        prefs.edit().putString("benzo_app_theme", "SEPIA").commit()
        AppPrefs.init(context)
        assertEquals(AppTheme.SYSTEM, AppPrefs.theme.value)
    }

    // Compose state changed outside a screen leaves a task on the main thread; it runs before the next test.
    @After
    fun drain() = shadowOf(Looper.getMainLooper()).idle()

    private fun events(n: Int) = repeat(n) { AppReview.registerPositiveEvent() }

    @Test
    fun reviewPromptAfterThreeEvents() {
        AppReview.snooze()
        AppPrefs.setReviewLastPromptAt(0)
        events(2)
        assertFalse(AppReview.shouldPrompt.value)
        events(1)
        assertTrue(AppReview.shouldPrompt.value)
    }

    @Test
    fun snoozedReviewWaitsFortyFiveDays() {
        AppReview.snooze()
        events(3)
        assertFalse(AppReview.shouldPrompt.value)
        AppPrefs.setReviewLastPromptAt(System.currentTimeMillis() - 46L * 24 * 3600 * 1000)
        events(1)
        assertTrue(AppReview.shouldPrompt.value)
    }

    @Test
    fun ratedReviewIsNeverAskedAgain() {
        AppReview.rate(context)
        events(3)
        assertFalse(AppReview.shouldPrompt.value)
        assertEquals(0, AppPrefs.getReviewEvents())
    }
}
