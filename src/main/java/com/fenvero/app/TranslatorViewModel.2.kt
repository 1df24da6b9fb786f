package com.fenvero.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class TranslatorViewModel(app: Application, dependencies: TranslatorViewModelDependencies) : AndroidViewModel(app) {
    private val settings = dependencies.settings
    private val customer = CustomerAccount(settings, dependencies.api)
    /**
     * The initial state comes from settings. A call is available only on an activated device with
     * voice calls enabled.
     */
    private val _ui = MutableStateFlow(
        TranslatorUiState(
            deviceName = settings.deviceName,
            myConnectionCode = dependencies.codec.toGroupedConnectionCode(
                dependencies.codec.fromStoredCode(settings.deviceCode),
            ),
            handsFreeEnabled = settings.handsFreeEnabled,
            hubConnected = settings.isActivated,
            communicationPreset = settings.communicationPreset,
            callAvailable = settings.isActivated && settings.voiceCallAvailable,
            linkQualityHint = "Качество связи: локально",
            account = customer.current(),
        ),
    )
    val ui: StateFlow<TranslatorUiState> = _ui

    // Results of account requests started under an older generation are ignored.
    private var accountGeneration = 0L

    // Rejects a translation whose detected Russian/Chinese direction does not match the request.
    private fun validateTranslation(result: TranslationResult): TranslationResult {
        if (!InputLanguagePolicy.resultMatchesSource(
                result.sourceText,
                result.translatedText,
                result.sourceLanguage,
                result.targetLanguage,
            )
        ) {
            throw IllegalStateException("Перевод вернулся с неверным определением русского или китайского языка. Повторите запрос.")
        }
        return result
    }

    fun loginCustomer(email: String, password: String, invitation: String, register: Boolean, accepted: Boolean = false) {
        // While an account request is loading, further logins are ignored, so only one runs at a
        // time.
        if (_ui.value.account.loading) return
        // Only a login bumps the generation. Refresh and redeem results still in flight are then
        // dropped, so they cannot overwrite the account this login returns.
        val generation = ++accountGeneration
        _ui.value = _ui.value.copy(
            account = _ui.value.account.copy(loading = true, message = ""),
        )
        viewModelScope.launch {
            try {
                val account = customer.login(email, password, invitation, register, accepted)
                if (generation != accountGeneration) return@launch
                _ui.value = _ui.value.copy(account = account, status = "", hubConnected = account.signedIn)
                // The next voice is prepared only once the account is signed in.
                if (account.signedIn) prepareNextVoice()
            } catch (error: Exception) {
                // This rethrows coroutine cancellation, for example when the ViewModel is cleared,
                // so it is not shown as a login error.
                if (error is CancellationException) throw error
                if (generation != accountGeneration) return@launch
                _ui.value = _ui.value.copy(
                    account = _ui.value.account.copy(
                        loading = false,
                        message = UserFacingErrors.sanitize(error.message ?: "Не удалось войти. Проверьте сеть"),
                    ),
                )
            }
        }
    }

    fun refreshCustomerAccount() {
        if (!settings.hasToken) return
        // This reads the generation without bumping it. A login started meanwhile makes this
        // refresh's result stale.
        val generation = accountGeneration
        viewModelScope.launch {
            try {
                val account = customer.refresh()
                if (generation != accountGeneration) return@launch
                _ui.value = _ui.value.copy(account = account)
                prepareNextVoice()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (generation != accountGeneration) return@launch
                // A 401 means the stored token is no longer accepted. The token is cleared and the
                // account resets to a fresh state that keeps only the server message.
                if (error is CustomerAccountError && error.status == 401) {
                    settings.clearToken()
                    _ui.value = _ui.value.copy(account = CustomerState(message = error.message ?: ""), hubConnected = false)
                } else {
                    _ui.value = _ui.value.copy(
                        account = _ui.value.account.copy(
                            loading = false,
                            message = "Не удалось обновить баланс. Проверьте сеть",
                        ),
                    )
                }
            }
        }
    }

    suspend fun loadCustomerBilling(): List<JSONObject> = customer.billing()

    suspend fun checkoutCustomer(units: Long, email: String?): String =
        customer.checkout(units, email)

    fun redeemCustomerCode(code: String) {
        if (_ui.value.account.loading) return
        // This reads the generation without bumping it, so only a later login can make this
        // redemption's result stale.
        val generation = accountGeneration
        _ui.value = _ui.value.copy(account = _ui.value.account.copy(loading = true, message = ""))
        viewModelScope.launch {
            try {
                val account = customer.redeem(code)
                if (generation == accountGeneration) _ui.value = _ui.value.copy(account = account)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (generation == accountGeneration) {
                    _ui.value = _ui.value.copy(
                        account = _ui.value.account.copy(
                            loading = false,
                            message = UserFacingErrors.sanitize(error.message ?: "Код не активирован"),
                        ),
                    )
                }
            }
        }
    }

}
