/*
 * Runs the app for the job tests. It starts a StubGateway, resets cached library singletons,
 * points the Host at the gateway and installs it, and only then does launch create MainActivity.
 * Tests act through click, the text waits and the activity-result helpers, and read state through
 * viewModel, which fetches the view model from the live activity on every call. Robolectric's main
 * looper runs only when the test advances it, so every helper calls idle, and waitFor also sleeps
 * in real time so that background work can finish. close shuts the activity and the gateway and
 * clears the customer preferences.
 */
package com.fenvero.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenvero.stubs.gateway.StubGateway
import com.fenvero.stubs.host.Host
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Shadows.shadowOf

/** The app as its start runs it: the stub gateway, the host stand-ins, then MainActivity. */
class AppHarness(private val compose: ComposeTestRule) : AutoCloseable {
    val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The gateway is started at construction, so its url and accessToken already exist when the
     * Host is pointed at it.
     */
    val gateway = StubGateway().start()
    private var scenario: ActivityScenario<MainActivity>? = null

    init {
        // Cleared first, so nothing tied to an earlier test's Application reaches the Host setup
        // or the activity.
        forgetLibrarySingletons()
        Host.pointAt(context, gateway)
        Host.install(context)
    }

    /**
     * Stores the gateway's token with an empty service address, for tests that skip signing in.
     */
    fun saveAccessToken() = SecureSettings(context).save("", gateway.accessToken)

    fun launch(): AppHarness {
        // scenario must be set before viewModel, answerNextActivity or startedActivity are used,
        // because they dereference it with !!.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        idle(100)
        // Speech engine readiness is signalled only after the new activity has been given 100 ms
        // of looper time.
        Host.speechEngineReady()
        return this
    }

    fun restart() {
        scenario?.recreate()
        idle(100)
    }

    val viewModel: TranslatorViewModel
        get() {
            lateinit var vm: TranslatorViewModel
            // onActivity runs the block on the main thread and returns after it, so vm is assigned
            // before it is read.
            scenario!!.onActivity { vm = ViewModelProvider(it)[TranslatorViewModel::class.java] }
            return vm
        }

    /** Lets the main looper's clock run on, as real time would. */
    fun idle(milliseconds: Long) {
        // idleFor advances the paused looper's clock and runs the tasks that fall due; waitForIdle
        // then lets Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(milliseconds, TimeUnit.MILLISECONDS)
        compose.waitForIdle()
    }

    /** Runs the app until [condition] holds; background work gets real time meanwhile. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // Each round sleeps 20 ms and advances the looper by 50 ms. On timeout, check throws with
        // the status, error, live text and account, so the failure shows where the app stopped.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) {
                val state = viewModel.ui.value
                "timed out waiting for $what: status «${state.status}», error «${state.error}», ${state.liveText}, ${state.account}"
            }
            Thread.sleep(20)
            idle(50)
        }
    }

    fun waitForText(text: String, timeoutMs: Long = 20_000) =
        waitFor("«$text»", timeoutMs) { nodes(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * substring and the unmerged tree let a label match inside longer text, or inside a node that
     * is merged into a button.
     */
    fun nodes(text: String): SemanticsNodeInteractionCollection = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true)

    /** Clicks the first control labelled [text], scrolled into view where its page scrolls. */
    fun click(text: String) {
        val node = compose.onAllNodesWithText(text).onFirst()
        // performScrollTo throws when the node has no scrollable parent, so that failure is
        // ignored and the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        idle(50)
    }

    /** Answers the activity the app started for a result (a picker, a file to create). */
    fun answerNextActivity(data: Intent?, before: (Intent) -> Unit = {}): Intent {
        lateinit var started: Intent
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            started = request.intent
            before(started)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        }
        idle(100)
        return started
    }

    /** The activity the app started last (a share sheet, a viewer, a payment page). */
    fun startedActivity(): Intent {
        lateinit var started: Intent
        // nextStartedActivity takes the intent off the shadow's queue, so each call returns the
        // next activity started.
        scenario!!.onActivity { started = shadowOf(it).nextStartedActivity }
        return started
    }

    /** A file the app's FileProvider serves, as a picker would hand it over. */
    fun shared(name: String, bytes: ByteArray) = File(File(context.cacheDir, "exports").apply { mkdirs() }, name)
        .apply { writeBytes(bytes) }
        .let { FileProvider.getUriForFile(context, "com.fenvero.app.provider", it) }

    /** A DOCX with one run a paragraph, and a part that is not text. */
    fun docx(vararg paragraphs: String): ByteArray {
        // Each paragraph becomes one w:p holding one run, so docx("A", "B") gives two paragraphs.
        val body = paragraphs.joinToString("") { "<w:p><w:r><w:t>$it</w:t></w:r></w:p>" }
        val out = java.io.ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("[Content_Types].xml")); zip.write("<Types/>".toByteArray())
            zip.putNextEntry(ZipEntry("word/document.xml"))
            zip.write("""<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>$body</w:body></w:document>""".toByteArray())
            // A third part carries text outside word/document.xml.
            zip.putNextEntry(ZipEntry("docProps/app.xml")); zip.write("<Properties>Ф</Properties>".toByteArray())
        }
        return out.toByteArray()
    }

    /** Registers a customer through the app, then the test's own grant of [units] on the stub. */
    fun signInWithUnits(units: Long, email: String = "user@example.com") {
        viewModel.loginCustomer(email, "secret-password", "", true, true)
        // Login runs in the background, so the wait is on signedIn rather than on the screen.
        waitFor("sign-in") { viewModel.ui.value.account.signedIn }
        // A zero grant skips the refresh, and the balance stays at the new account's value.
        if (units > 0) {
            gateway.grantUnits(email, units)
            viewModel.refreshCustomerAccount()
            waitFor("units") { viewModel.ui.value.account.balanceUnits == units }
        }
    }

    /** Holds the microphone button for [milliseconds] of real time, then lets go. */
    fun holdMicrophone(milliseconds: Long) {
        // The button's description changes while it is pressed, so either description finds it.
        val microphone = compose.onNode(hasContentDescription("Удерживайте микрофон") or hasContentDescription("Отпустите, чтобы перевести"))
        microphone.performTouchInput { down(center) }
        val until = System.currentTimeMillis() + milliseconds
        // The press lasts in real time while the looper advances in 20 ms steps, so work driven by
        // the main thread keeps running during the hold.
        while (System.currentTimeMillis() < until) {
            Thread.sleep(20)
            idle(20)
        }
        microphone.performTouchInput { up() }
        idle(50)
    }

    override fun close() {
        scenario?.close()
        gateway.close()
        // Clears the stored e-mail so that no account carries over into the next test.
        context.getSharedPreferences("ruzh_customer", Context.MODE_PRIVATE).edit().clear().commit()
    }

    companion object {
        /**
         * Each test gets a new Application and data folder, but library singletons would keep the
         * first test's: the view model factory's Application and FileProvider's folders.
         */
        fun forgetLibrarySingletons() {
            // Both fields are private and are reached by reflection. Nulling _instance and
            // clearing sCache make the library build them again against the current Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        }
    }
}
