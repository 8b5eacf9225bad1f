package com.mirolio.qiib.softpos

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mirolio.qiib.softpos.data.TransactionStore
import com.mirolio.qiib.softpos.pos.PosController
import java.time.Duration
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives the app from MainActivity, with the SDK stand-in behind it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val ui = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** TransactionStore is an object that outlives a test: drop it and start the app's init again, as a new process would. */
    fun restartProcess() {
        TransactionStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        app.onCreate()
    }

    @Before
    fun freshState() {
        restartProcess()
        // PosController's flows outlive a test too.
        PosController.resetSale()
        PosController.resetTxOp()
        PosController.closeReceipt()
    }

    /** Runs the main looper on for [ms] (the SDK answers after short delays), then lets Compose settle. */
    fun settle(ms: Long = 3000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        ui.waitForIdle()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { settle() }

    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    /** A Ready terminal: permissions granted and activated with a good code through the screen. */
    fun ready(): ActivityScenario<MainActivity> {
        grant()
        val scenario = launch()
        type("Activation code", "123456")
        click("Activate")
        settle()
        return scenario
    }

    fun type(label: String, text: String) = ui.onNodeWithText(label).performTextInput(text)

    /** Clicks the node with [text] through its click action, so that it needn't fit the small test screen. */
    fun click(text: String, substring: Boolean = false) {
        ui.onNodeWithText(text, substring).performSemanticsAction(SemanticsActions.OnClick)
        ui.waitForIdle()
    }

    fun sale(amount: String) {
        type("Amount", amount)
        click("Charge QAR $amount")
        settle()
    }
}
