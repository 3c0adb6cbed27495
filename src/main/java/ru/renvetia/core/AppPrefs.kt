/*
 * Persists user settings in a private SharedPreferences file and mirrors each one in a StateFlow
 * so the UI can observe it. init must run before anything else, because it opens prefs and loads
 * stored values into the flows. Every setter and review accessor reads or writes prefs, so each
 * one throws if init has not run. Setters update the flow at once and then write to disk
 * asynchronously with apply. Review counters have no flow and are read straight from prefs.
 */
package ru.renvetia.core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppPrefs {
    private const val PREFS = "benzo_prefs"
    private const val KEY_NAME = "benzo_display_name"
    private const val KEY_THEME = "benzo_app_theme"
    private const val KEY_NOTIFY = "benzo_notify_favorites"
    private const val KEY_REGION = "benzo_home_region"
    private const val KEY_ONBOARDING = "benzo_onboarding_done"
    private const val KEY_REVIEW_EVENTS = "benzo_review_events"
    private const val KEY_REVIEW_LAST_PROMPT = "benzo_review_last_prompt"
    private const val KEY_REVIEW_DONE = "benzo_review_done"

    private lateinit var prefs: SharedPreferences

    private val _onboardingDone = MutableStateFlow(false)
    val onboardingDone: StateFlow<Boolean> = _onboardingDone.asStateFlow()

    private val _displayName = MutableStateFlow("")
    val displayName: StateFlow<String> = _displayName.asStateFlow()

    private val _theme = MutableStateFlow(AppTheme.SYSTEM)
    val theme: StateFlow<AppTheme> = _theme.asStateFlow()

    private val _notifyFavorites = MutableStateFlow(false)
    val notifyFavorites: StateFlow<Boolean> = _notifyFavorites.asStateFlow()

    private val _homeRegion = MutableStateFlow<String?>(null)
    val homeRegion: StateFlow<String?> = _homeRegion.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // getString is typed nullable, so the elvis turns a missing value into an empty name.
        _displayName.value = prefs.getString(KEY_NAME, "") ?: ""
        // valueOf throws on an unknown stored name, and runCatching then falls back, so a stored
        // "NEON" yields SYSTEM.
        _theme.value = runCatching {
            AppTheme.valueOf(prefs.getString(KEY_THEME, null) ?: "SYSTEM")
        }.getOrDefault(AppTheme.SYSTEM)
        _notifyFavorites.value = prefs.getBoolean(KEY_NOTIFY, false)
        _homeRegion.value = prefs.getString(KEY_REGION, null)
        _onboardingDone.value = prefs.getBoolean(KEY_ONBOARDING, false)
    }

    /**
     * Nothing in this object sets the flag back to false.
     */
    fun setOnboardingDone() {
        _onboardingDone.value = true
        prefs.edit().putBoolean(KEY_ONBOARDING, true).apply()
    }

    fun setDisplayName(value: String) {
        _displayName.value = value
        prefs.edit().putString(KEY_NAME, value).apply()
    }

    fun setTheme(value: AppTheme) {
        _theme.value = value
        // Stores the enum name, which init parses back with valueOf.
        prefs.edit().putString(KEY_THEME, value.name).apply()
    }

    fun setNotifyFavorites(value: Boolean) {
        _notifyFavorites.value = value
        prefs.edit().putBoolean(KEY_NOTIFY, value).apply()
    }

    fun setHomeRegion(value: String?) {
        _homeRegion.value = value
        // Passing null to putString removes the key, so the next init reads null again.
        prefs.edit().putString(KEY_REGION, value).apply()
    }

    // --- логика запроса отзыва ---
    fun getReviewEvents(): Int = prefs.getInt(KEY_REVIEW_EVENTS, 0)
    /**
     * No flow mirrors the review state, so callers must read it again to see changes.
     */
    fun setReviewEvents(v: Int) { prefs.edit().putInt(KEY_REVIEW_EVENTS, v).apply() }
    /**
     * Returns 0 when no prompt time has been stored.
     */
    fun getReviewLastPromptAt(): Long = prefs.getLong(KEY_REVIEW_LAST_PROMPT, 0L)
    fun setReviewLastPromptAt(v: Long) { prefs.edit().putLong(KEY_REVIEW_LAST_PROMPT, v).apply() }
    fun getReviewDone(): Boolean = prefs.getBoolean(KEY_REVIEW_DONE, false)
    fun setReviewDone(v: Boolean) { prefs.edit().putBoolean(KEY_REVIEW_DONE, v).apply() }
}
