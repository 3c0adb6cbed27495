// Stand-in for supabase-kt's compose-auth plugin (its 3.x Android build is not served): holds the
// Google login config and runs a sign-in flow in a remembered coroutine scope.
package io.github.jan.supabase.compose.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.OAuthProvider
import io.github.jan.supabase.compose.auth.composable.NativeSignInState
import io.github.jan.supabase.plugins.SupabasePlugin
import io.github.jan.supabase.plugins.SupabasePluginProvider
import kotlinx.coroutines.launch

class ComposeAuth(
    override val config: Config,
    override val supabaseClient: SupabaseClient,
) : SupabasePlugin<ComposeAuth.Config> {

    class Config {
        var googleLoginConfig: GoogleLoginConfig? = null
    }

    companion object : SupabasePluginProvider<Config, ComposeAuth> {
        override val key = "composeauth"

        override fun createConfig(init: Config.() -> Unit) = Config().apply(init)

        override fun create(supabaseClient: SupabaseClient, config: Config) = ComposeAuth(config, supabaseClient)
    }
}

fun ComposeAuth.Config.googleNativeLogin(serverClientId: String) {
    googleLoginConfig = GoogleLoginConfig(serverClientId)
}

val SupabaseClient.composeAuth: ComposeAuth
    get() = pluginManager.getPlugin(ComposeAuth)

/** A state whose flow runs [fallback]; its failures are dropped. */
@Composable
fun ComposeAuth.defaultLoginBehavior(fallback: suspend () -> Unit): NativeSignInState {
    val scope = rememberCoroutineScope()
    return NativeSignInState { scope.launch { runCatching { fallback() } } }
}

suspend fun ComposeAuth.fallbackLogin(provider: OAuthProvider) {
    supabaseClient.auth.signInWith(provider)
}
