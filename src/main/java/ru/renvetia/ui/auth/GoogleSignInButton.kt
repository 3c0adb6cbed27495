/*
 * Renders a full-width Google sign-in button backed by Supabase Compose Auth native sign-in, with
 * an error line beneath it. The remembered sign-in state delivers each result to its callback:
 * success calls the caller's handler, error and network-error results store their message in local
 * state, and a user cancel changes nothing. A click clears the old message before starting a new
 * flow.
 */
package ru.renvetia.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.jan.supabase.compose.auth.composable.NativeSignInResult
import io.github.jan.supabase.compose.auth.composable.rememberSignInWithGoogle
import io.github.jan.supabase.compose.auth.composeAuth
import ru.renvetia.core.AuthConfig
import ru.renvetia.core.Supabase
import ru.renvetia.ui.theme.accent
import ru.renvetia.ui.theme.negative

/**
 * Google sign-in via Supabase native sign-in.
 * Enabled only when AuthConfig.isConfigured; errors are shown below the button.
 * [onSignedIn] runs on success.
 */
@Composable
fun GoogleSignInButton(
    modifier: Modifier = Modifier,
    onSignedIn: () -> Unit = {},
) {
    // Kept across recompositions; null means no error line is drawn, and each click resets it so a
    // stale message never outlives a retry.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val signInState = Supabase.client.composeAuth.rememberSignInWithGoogle(
        onResult = { result ->
            when (result) {
                is NativeSignInResult.Success -> onSignedIn()
                is NativeSignInResult.Error -> errorMessage = result.message
                is NativeSignInResult.NetworkError -> errorMessage = result.message
                // A user closing the picker counts as no error, so the message cleared by the
                // click stays cleared.
                NativeSignInResult.ClosedByUser -> Unit
            }
        },
    )
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        // The button stays disabled while AuthConfig.isConfigured is false, so startFlow cannot
        // run without configuration.
        Button(
            onClick = {
                errorMessage = null
                signInState.startFlow()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = AuthConfig.isConfigured,
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) {
            GoogleSignInButtonLabel()
        }
        errorMessage?.let {
            Text(it, modifier = Modifier.padding(top = 6.dp), color = negative, fontSize = 12.sp)
        }
    }
}
