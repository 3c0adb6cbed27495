/*
 * Mirrors the auth client's session status into a read-only State flow for the UI, and offers
 * suspend and fire-and-forget auth actions. The collector started in init rewrites the whole State
 * on each status, and state changes nowhere else, so the actions below only act on the auth client
 * and never set state directly.
 */
package ru.renvetia.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.renvetia.core.Supabase

class AuthViewModel : ViewModel() {
    private val auth = Supabase.client.auth

    data class State(
        val authenticated: Boolean = false,
        val hasSession: Boolean = false,
        val userId: String? = null
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Any status other than Authenticated resets every field to its default, so observers
            // see no user id.
            auth.sessionStatus.collect { status ->
                _state.value = when (status) {
                    is SessionStatus.Authenticated -> {
                        val u = status.session.user
                        // Only non-anonymous sessions whose app metadata names a sign-in provider
                        // count as authenticated
                        val authenticated = u?.appMetadata?.containsKey("provider") == true && u.isAnonymous != true
                        // An anonymous session, or one without a provider key, still sets hasSession,
                        // so the two flags can differ.
                        State(authenticated = authenticated, hasSession = true, userId = u?.id)
                    }
                    else -> State(false, false, null)
                }
            }
        }
    }

    /**
     * Signs in anonymously only when no session exists; true means a session already existed or
     * anonymous sign-in returned normally, false means a call threw.
     */
    suspend fun ensureSession(): Boolean = runCatching {
        if (auth.currentSessionOrNull() == null) auth.signInAnonymously()
    }.isSuccess

    /**
     * Runs in viewModelScope with any failure discarded, so callers get no result.
     */
    fun signOut() {
        viewModelScope.launch { runCatching { auth.signOut() } }
    }

    /**
     * The RPC runs first; if it throws, signOut is skipped and false is returned.
     */
    suspend fun deleteAccount(): Boolean = runCatching {
        Supabase.client.postgrest.rpc("delete_account")
        auth.signOut()
    }.isSuccess
}
