package ru.renvetia.data

import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.renvetia.core.Supabase
import ru.renvetia.domain.ReputationRow
import ru.renvetia.domain.UserReputation

/**
 * Репутация текущего пользователя через RPC get_my_reputation.
 * Параметры в RPC не передаются.
 */
class ReputationRepository {

    /**
     * Nothing is caught, so call or decoding errors reach the caller.
     */
    suspend fun fetchMine(): UserReputation = withContext(Dispatchers.IO) {
        Supabase.client.postgrest
            .rpc("get_my_reputation")
            .decodeAs<ReputationRow>()
            .toDomain()
    }
}
