/*
 * Starts the app on a reset server with no session and checks its first screen. It waits for the
 * continue button, prints every shown text and a screenshot path for inspection, then asserts that
 * the first-visit prompt is on screen.
 */
package app.privetor.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's start as its users see it here: MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = App.closeOpened()

    @Test
    fun start_showsSignIn() {
        val app = App(compose).launch()
        app.awaitText("Продолжить")
        println("screen texts: " + app.texts())
        println("screenshot: " + app.screenshot("start").absolutePath)
        assertTrue(app.shows("Впервые в Privetor?"))
    }
}
