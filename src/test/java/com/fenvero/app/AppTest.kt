/*
 * Base class for the job tests: one empty Compose rule, and an AppHarness created lazily, closed
 * after every test, with click forwarded to it.
 */
package com.fenvero.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A job test: the app started as AppStart starts it, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val app by lazy { AppHarness(compose) }

    @After
    fun close() = app.close()

    protected fun click(text: String) = app.click(text)
}
