package io.github.jan.supabase.compose.auth.composable

import androidx.compose.runtime.Composable
import io.github.jan.supabase.auth.providers.Apple
import io.github.jan.supabase.compose.auth.ComposeAuth
import io.github.jan.supabase.compose.auth.defaultLoginBehavior
import io.github.jan.supabase.compose.auth.fallbackLogin

/**
 * Creates a remembered [NativeSignInState] for Apple Sign In.
 */
@Composable
public fun ComposeAuth.rememberSignInWithApple(
    onResult: (NativeSignInResult) -> Unit,
    fallback: suspend () -> Unit = { fallbackLogin(Apple) }
): NativeSignInState = defaultLoginBehavior(fallback)
