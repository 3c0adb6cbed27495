/*
 * Builds one lazily created, process-wide Supabase client with database queries, authentication
 * and native Google sign-in installed.
 */
package ru.renvetia.core

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.compose.auth.ComposeAuth
import io.github.jan.supabase.compose.auth.googleNativeLogin
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.serializer.KotlinXSerializer
import kotlinx.serialization.json.Json

/** Клиент Supabase: Postgrest, Auth и вход через Google. */
object Supabase {
    private const val URL = "https://project.supabase.example"
    private const val ANON_KEY = "YOUR_SUPABASE_ANON_KEY"

    val client: SupabaseClient by lazy {
        // When the "supabase.url" system property is set, it replaces the built-in URL. The key is
        // always ANON_KEY.
        createSupabaseClient(supabaseUrl = System.getProperty("supabase.url") ?: URL, supabaseKey = ANON_KEY) {
            install(Postgrest)
            install(Auth)
            install(ComposeAuth) { googleNativeLogin(serverClientId = AuthConfig.GOOGLE_WEB_CLIENT_ID) }
            // The decoder skips JSON fields that the model classes lack. It substitutes property
            // defaults for nulls in non-nullable fields and for unknown enum values.
            defaultSerializer = KotlinXSerializer(
                Json { ignoreUnknownKeys = true; coerceInputValues = true },
            )
        }
    }
}
