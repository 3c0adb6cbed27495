/*
 * Exposes the current user's reputation as a StateFlow; load fills it from the repository and
 * clear resets it to null.
 */
package ru.renvetia.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.renvetia.data.ReputationRepository
import ru.renvetia.domain.UserReputation

/** Репутация текущего пользователя. */
class ReputationViewModel(
    private val repository: ReputationRepository = ReputationRepository(),
) : ViewModel() {
    private val _reputation = MutableStateFlow<UserReputation?>(null)
    val reputation: StateFlow<UserReputation?> = _reputation.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Any exception from fetchMine becomes null, so a failed fetch looks the same as no
            // data.
            _reputation.value = runCatching { repository.fetchMine() }.getOrNull()
        }
    }

    fun clear() {
        _reputation.value = null
    }
}
