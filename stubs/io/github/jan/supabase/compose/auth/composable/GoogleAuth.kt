// Stand-in for compose-auth's native Google sign-in (its 3.x Android build is not served): signs in
// with the device's first Google account, whose name (its email) is the id token the server reads.
package io.github.jan.supabase.compose.auth.composable

import android.accounts.AccountManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.compose.auth.ComposeAuth
import io.github.jan.supabase.compose.auth.defaultLoginBehavior
import io.github.jan.supabase.compose.auth.fallbackLogin
import java.io.IOException
import kotlinx.coroutines.CancellationException

class NativeSignInState(private val flow: () -> Unit) {
    fun startFlow() = flow()
}

sealed interface NativeSignInResult {
    data object Success : NativeSignInResult
    data class Error(val message: String) : NativeSignInResult
    data class NetworkError(val message: String) : NativeSignInResult
    data object ClosedByUser : NativeSignInResult
}

@Composable
fun ComposeAuth.rememberSignInWithGoogle(
    onResult: (NativeSignInResult) -> Unit,
    fallback: suspend () -> Unit = { fallbackLogin(Google) },
): NativeSignInState {
    val accounts = AccountManager.get(LocalContext.current)
    return defaultLoginBehavior {
        val result = try {
            if (config.googleLoginConfig == null) {
                fallback()
                NativeSignInResult.Success
            } else {
                signInWithDeviceAccount(accounts)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            // supabase-kt's HttpRequestException and Ktor's timeouts are IOExceptions.
            NativeSignInResult.NetworkError(e.message ?: "Нет соединения")
        } catch (e: Exception) {
            NativeSignInResult.Error(e.message ?: "Не удалось войти")
        }
        onResult(result)
    }
}

private suspend fun ComposeAuth.signInWithDeviceAccount(accounts: AccountManager): NativeSignInResult {
    val account = accounts.getAccountsByType("com.google").firstOrNull()
        ?: return NativeSignInResult.Error("Нет аккаунта Google на устройстве")
    supabaseClient.auth.signInWith(IDToken) {
        // The account name goes out as the id token, whereas compose-auth itself gets a
        // Google-signed ID token through Credential Manager; this stub never returns ClosedByUser.
        idToken = account.name
        provider = Google
    }
    return NativeSignInResult.Success
}
