package ru.renvetia.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Мини-движок "прошу оценить" на счётчиках в AppPrefs.
 *
 * - "Позитивные" события засчитываются через [registerPositiveEvent].
 * - `shouldPrompt` становится true, когда накоплено не меньше `EVENTS_BEFORE_PROMPT` событий
 *   и с последнего "Позже" прошло больше `REPROMPT_COOLDOWN_MS` (45 суток).
 * - Как только `reviewDone = true` (нажал "Оценить"), `registerPositiveEvent`
 *   перестаёт копить события — просить дважды незачем.
 */
object AppReview {
    /** Сколько "позитивных" событий копить до первого запроса и после каждого "Позже". */
    private const val EVENTS_BEFORE_PROMPT = 3

    /** Cooldown (45 суток) между напоминаниями, если пользователь нажал "Позже". */
    private const val REPROMPT_COOLDOWN_MS = 45L * 24 * 60 * 60 * 1000

    private val _shouldPrompt = MutableStateFlow(false)
    val shouldPrompt: StateFlow<Boolean> = _shouldPrompt.asStateFlow()

    /** Засчитывает событие. Молча ничего не делает, если уже оценил или ещё рано. */
    fun registerPositiveEvent() {
        // Once the user has rated, the counter is frozen and the flow is never raised again from
        // here.
        if (AppPrefs.getReviewDone()) return
        val events = AppPrefs.getReviewEvents() + 1
        AppPrefs.setReviewEvents(events)

        // Events keep counting during the cooldown, so once it has passed, the next event can
        // raise the prompt immediately if at least three events have accumulated since the last
        // snooze.
        val sinceLastPrompt = System.currentTimeMillis() - AppPrefs.getReviewLastPromptAt()
        if (events >= EVENTS_BEFORE_PROMPT && sinceLastPrompt > REPROMPT_COOLDOWN_MS) {
            // The flag is only ever raised here. It stays true until snooze or rate clears it.
            _shouldPrompt.value = true
        }
    }

    /** Пользователь нажал "Позже" — счётчики обнулятся, следующий повтор только через `REPROMPT_COOLDOWN_MS`. */
    fun snooze() {
        _shouldPrompt.value = false
        AppPrefs.setReviewLastPromptAt(System.currentTimeMillis())
        // Zeroing the counter means at least three new events are needed after the cooldown, as
        // well as the elapsed time.
        AppPrefs.setReviewEvents(0)
    }

    /** Пользователь нажал "Оценить" — открываем страницу приложения в магазине. */
    fun rate(context: Context) {
        _shouldPrompt.value = false
        // This is set before the store is opened, so even if neither intent starts, the user is
        // not asked again.
        AppPrefs.setReviewDone(true)
        openStorePage(context)
    }
}

/** Открывает страницу приложения через market://, а если не вышло — веб-версию Google Play. */
fun openStorePage(context: Context) {
    val pkg = context.packageName
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")),
        )
    }.onFailure {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")),
            )
        }
    }
}
