/*
 * Immutable Google sign-in settings; only serverClientId has no default value.
 */
package io.github.jan.supabase.compose.auth

data class GoogleLoginConfig(
    val serverClientId: String,
    val isSupported: Boolean = true,
    val associateLinkedAccounts: Pair<String, List<String>>? = null,
    val handleSignOut: (suspend () -> Unit)? = {}
)
