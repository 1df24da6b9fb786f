/*
 * Drives the customer profile end to end through MainActivity against the StubGateway:
 * registration and sign-in, session expiry, redeem codes and checkout, sign-out while the service
 * is down, and the billing history. Each test launches the app and acts through Compose nodes
 * found by their Russian labels. Network work runs in the background, so the tests wait on the
 * view model's account state or on visible text. Token presence is read from SecureSettings, not
 * from the screen.
 */
package com.fenvero.app

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isToggleable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    /**
     * Fields are picked by their position among the editable nodes, so these tests depend on the
     * form's field order: e-mail, then password, and the code field first once signed in.
     */
    private fun field(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    private fun form(email: String, password: String) {
        click("Профиль")
        field(0, email)
        field(1, password)
    }

    /**
     * Fetches the view model through the harness on every access, so each read reflects the
     * current state after a wait.
     */
    private val account get() = app.viewModel.ui.value.account

    @Test
    fun registerThenSignInShowsAZeroBalanceAndAWrongPasswordIsRefused() {
        app.launch()
        form("anna@example.com", "secret-password")
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        click("Зарегистрироваться")
        // A new account starts with a zero balance shown on the profile.
        app.waitForText("Баланс: 0 юнитов")
        click("Выйти")
        app.waitFor("signed out") { !account.signedIn }
        form("anna@example.com", "wrong-password")
        click("Войти")
        // A wrong password is refused with the service's own message, shown unchanged.
        app.waitForText("Неверный e-mail или пароль")
        form("anna@example.com", "secret-password")
        click("Войти")
        app.waitFor("signed in") { account.signedIn }
        // Signing in again restores the same account with its zero balance, and the token is
        // stored in SecureSettings.
        assertEquals(0L, account.balanceMicroUnits)
        assertTrue(SecureSettings(app.context).hasToken)
    }

    @Test
    fun anExpiredSessionOnRefreshClearsTheTokenAndSignsOut() {
        app.launch()
        app.signInWithUnits(0)
        // From here on the gateway refuses the current token, so the next balance refresh meets an
        // expired session.
        app.gateway.expireSessions()
        click("Профиль")
        click("Обновить баланс")
        app.waitFor("sign-out") { !account.signedIn }
        // The failed refresh signs out, leaves a session-expired error in the account state and
        // removes the stored token.
        assertEquals("Сессия истекла. Войдите снова", account.error)
        assertFalse(SecureSettings(app.context).hasToken)
    }

    @Test
    fun codesAddUnitsOnlyWhenTheStubMadeThemAndCheckoutNeverConfirms() {
        app.launch()
        app.signInWithUnits(0)
        click("Профиль")
        field(0, "NO-SUCH-CODE")
        click("Активировать код")
        // An unknown code is refused, and nothing is credited.
        app.waitFor("refusal") { account.error == "Код не найден или уже использован" }
        // createRedeemCode(7) creates a code worth 7 units on the gateway; redeeming it raises the
        // balance from 0 to 7.
        field(0, app.gateway.createRedeemCode(7))
        click("Активировать код")
        app.waitForText("Баланс: 7 юнитов")
        click("Купить юниты")
        app.waitFor("payment page") { app.nodes("Откройте страницу оплаты").fetchSemanticsNodes().isNotEmpty() }
        // The purchase opens an external page through ACTION_VIEW under the gateway's /pay/ path.
        val page = app.startedActivity()
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString!!.startsWith(app.gateway.url + "/pay/"))
        // The test never completes a payment, so a refresh after the page opens must leave the
        // balance at 7.
        app.viewModel.refreshCustomerAccount()
        app.idle(500)
        assertEquals(7L, account.balanceUnits)
    }

    @Test
    fun signOutResetsTheProfileEvenWhenTheServiceIsDown() {
        app.launch()
        app.signInWithUnits(0)
        // With the gateway shut, sign-out cannot reach the service, yet the profile must still
        // reset to a default CustomerState and drop the token.
        app.gateway.close()
        click("Профиль")
        click("Выйти")
        app.waitFor("reset") { account == CustomerState() }
        assertFalse(SecureSettings(app.context).hasToken)
    }

    @Test
    fun billingHistoryListsBilledTranslationsNewestFirstWithTheirFiles() {
        app.launch()
        // Five units cover the text translation, which is charged 7_000 micro-units, that is 0.007
        // units.
        app.signInWithUnits(5)
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Спасибо")
        click("Перевести")
        app.waitFor("translation") { app.viewModel.ui.value.current?.translatedText == "谢谢" }
        click("Документы")
        click("Открыть DOCX")
        // The picker's answer is a FileProvider URI to a one-paragraph DOCX built in memory.
        app.answerNextActivity(Intent().setData(app.shared("letter.docx", app.docx("Где вокзал"))))
        app.waitFor("document") { app.viewModel.ui.value.documentAsset != null }
        click("Профиль")
        click("История списаний")
        app.waitForText("Перевод документа")
        // Newest first, each with its charge; the text is kept on this device.
        val entries = runBlocking { app.viewModel.loadCustomerBilling() }
        assertEquals("Перевод документа", entries.first().getString("title"))
        assertTrue(entries.any { it.getString("title") == "Перевод текста" && it.getString("prompt") == "Спасибо" && it.getLong("charged") == 7_000L })
        // The file button opens the document through ACTION_VIEW with the DOCX MIME type.
        click("📄 Открыть файл")
        val opened = app.startedActivity()
        assertEquals(Intent.ACTION_VIEW to "application/vnd.openxmlformats-officedocument.wordprocessingml.document", opened.action to opened.type)
    }
}
