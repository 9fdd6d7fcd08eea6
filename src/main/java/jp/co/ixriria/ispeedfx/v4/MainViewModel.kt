/*
 * Exposes the user's color scheme preference to the UI as a StateFlow of MainUiState. It wraps
 * each value from the injected repository's flow and holds a default MainUiState until the first
 * value arrives.
 */
package jp.co.ixriria.ispeedfx.v4

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import jp.co.ixriria.ispeedfx.v4.data.user.UserPreferencesRepository
import jp.co.ixriria.ispeedfx.v4.ui.MainUiState

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class MainViewModel @Inject constructor(
    userPreferencesRepository: UserPreferencesRepository
) : ViewModel() {

    private val _colorScheme = userPreferencesRepository.colorSchemeFlow

    val uiState: StateFlow<MainUiState> = _colorScheme.map {
       MainUiState(it)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(),
        initialValue = MainUiState()
    )
}
