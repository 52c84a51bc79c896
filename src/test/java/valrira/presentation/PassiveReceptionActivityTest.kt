package valrira.presentation

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import valrira.intake.PassiveReceptionController
import valrira.intake.ReceptionCopy
import valrira.intake.UsbReceiverTap
import valrira.stubs.AndroidKeyStoreStandIn
import valrira.stubs.ShadowReceiverConnection
import valrira.stubs.ShadowReceiverRequest
import valrira.stubs.UsbReceiverStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReceiverConnection::class, ShadowReceiverRequest::class])
class PassiveReceptionActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launched = ArrayList<ActivityController<PassiveReceptionActivity>>()

    @Before
    fun host() = AndroidKeyStoreStandIn.install()

    @After
    fun close() = launched.forEach { it.pause().stop().destroy() }

    private fun launch(language: String? = null): PassiveReceptionActivity {
        val intent = Intent(app, PassiveReceptionActivity::class.java)
        language?.let { intent.putExtra(AppLanguage.EXTRA, it) }
        return Robolectric.buildActivity(PassiveReceptionActivity::class.java, intent).setup().also { launched += it }.get()
    }

    private fun PassiveReceptionActivity.text(field: String) = ReflectionHelpers.getField<TextView>(this, field).text.toString()
    private fun PassiveReceptionActivity.page() = ReflectionHelpers.getField<WebView>(this, "receptionView")
    private fun PassiveReceptionActivity.lastScript(): String? = shadowOf(page()).lastEvaluatedJavascript
    private fun PassiveReceptionActivity.finishPage() = shadowOf(page()).webViewClient.onPageFinished(page(), "https://valrira.local/")
    private fun PassiveReceptionActivity.press() = ReflectionHelpers.getField<Button>(this, "toggle").performClick()

    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    /** The controller as onCreate builds it, but with an entitlement that allows. */
    private fun PassiveReceptionActivity.allowReception(language: String): PassiveReceptionController {
        val allowing = PassiveReceptionController(this, this, { true }, { language }, { UsbReceiverTap.isAttached(this) })
        ReflectionHelpers.setField(this, "controller", allowing)
        return allowing
    }

    /** Runs the main looper, [stepMs] of clock time a round, until [done] holds; the USB reader works on its own thread. */
    private fun awaitMain(stepMs: Long = 0, done: () -> Boolean) {
        val until = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            check(System.nanoTime() < until) { "timed out" }
            advance(stepMs)
            Thread.sleep(10)
        }
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    @Config(qualifiers = "fr")
    fun opensInExtraLanguageElseLocale() {
        val french = launch()
        val shown = texts(french.window.decorView)
        for (line in listOf(ReceptionScreenCopy.title("fr"), ReceptionScreenCopy.idle("fr"), ReceptionScreenCopy.start("fr"),
            ReceptionScreenCopy.notYetDecoded("fr"), ReceptionScreenCopy.comparisonRun("fr"), ReceptionScreenCopy.back("fr"))) {
            assertTrue(line, line in shown)
        }
        assertFalse(ReceptionScreenCopy.machineTranslated("fr") in shown)

        val finnish = launch("fi")
        val finnishShown = texts(finnish.window.decorView)
        assertTrue(ReceptionScreenCopy.title("fi") in finnishShown)
        assertTrue(ReceptionScreenCopy.machineTranslated("fi") in finnishShown)
        finnish.finishPage()
        assertEquals("VALRIRA_RECEPTION.language(\"fi\")", finnish.lastScript())
        finnish.page().evaluateJavascript("marker", null)
        finnish.finishPage()
        assertEquals("marker", finnish.lastScript())
    }

    @Test
    fun startWithoutLicenceOnSdk35() {
        val plain = launch("en")
        plain.press()
        assertEquals(ReceptionCopy.notEnforceable("en"), plain.text("statusLabel"))

        val receiver = UsbReceiverStandIn("1.0")
        receiver.attach(app, permitted = true)
        val permitted = launch("en")
        permitted.press()
        assertEquals(ReceptionCopy.notLicensed("en"), permitted.text("statusLabel"))

        receiver.attach(app, permitted = false)
        val asking = launch("en")
        asking.press()
        assertEquals(ReceptionScreenCopy.usbStatus("en", "PERMISSION_REQUESTED"), asking.text("usbLabel"))
        assertEquals(ReceptionScreenCopy.idle("en"), asking.text("statusLabel"))
        // Asked once: the next press goes on to the licence check.
        asking.press()
        assertEquals(ReceptionCopy.notLicensed("en"), asking.text("statusLabel"))
    }

    @Test
    fun usbSessionBehindLicence() {
        val receiver = UsbReceiverStandIn("2.3.1")
        receiver.attach(app, permitted = true)
        val screen = launch("de")
        val controller = screen.allowReception("de")
        screen.finishPage()
        screen.press()
        assertTrue(controller.isUsbOnly())
        assertEquals(ReceptionCopy.started("de"), screen.text("statusLabel"))
        assertTrue(screen.lastScript()!!.startsWith("VALRIRA_RECEPTION.begin("))

        // After the drain the first '?' goes out and the self-report reaches the page.
        awaitMain(100) { screen.lastScript()?.endsWith(", \"fw=2.3.1 sendet=nein\")") == true }
        assertTrue(receiver.asks >= 1)

        receiver.send("msg=0100 mac=AA:BB:CC:DD:EE:01 rssi=-61")
        awaitMain { screen.lastScript()?.contains("msg=0100") == true }
        assertTrue(screen.lastScript()!!.startsWith("VALRIRA_RECEPTION.pushUsb("))
        shadowOf(screen.page()).lastEvaluatedJavascriptCallback.onReceiveValue("true")

        receiver.sendBytes("msg=\u0001\n".toByteArray())
        awaitMain { screen.lastScript() == "VALRIRA_RECEPTION.usbLineDiscarded()" }

        // The find fed the watchdog: silence counts from it, not from the session start.
        advance(14_000)
        awaitMain { receiver.asks == 3 }
        assertEquals(ReceptionCopy.started("de"), screen.text("statusLabel"))
        advance(2_000)
        assertTrue(screen.text("statusLabel").startsWith(ReceptionCopy.silent("de", 15).substringBefore("15")))

        receiver.unplug(app)
        awaitMain(100) { !controller.isReceiving() }
        assertEquals(ReceptionCopy.usbReceiverLost("de"), screen.text("statusLabel"))
        assertEquals(ReceptionScreenCopy.usbStatus("de", "DEVICE_GONE"), screen.text("usbLabel"))

        receiver.attach(app, permitted = true)
        screen.press()
        assertTrue(controller.isReceiving())
        screen.press()
        assertFalse(controller.isReceiving())
        assertEquals(ReceptionCopy.stopped("de"), screen.text("statusLabel"))

        screen.press()
        val before = ReflectionHelpers.getField<String>(controller, "sessionId")
        val comparison = ReflectionHelpers.getField<View>(screen, "toggle").parent as ViewGroup
        (0 until comparison.childCount).map { comparison.getChildAt(it) }
            .first { it is Button && it.text == ReceptionScreenCopy.comparisonRun("de") }.performClick()
        assertTrue(controller.isReceiving())
        assertNotEquals(before, ReflectionHelpers.getField<String>(controller, "sessionId"))
    }

    @Test
    fun bluetoothFindsReachCounterAndPage() {
        UsbReceiverStandIn("1.0").attach(app, permitted = true)
        val screen = launch("en")
        val controller = screen.allowReception("en")
        screen.finishPage()
        screen.press()
        val session = ReflectionHelpers.getField<String>(controller, "sessionId")
        val beacon = byteArrayOf(0x02, 0x01, 0x06)
        val remoteId = byteArrayOf(0x05, 0x16, 0xFA.toByte(), 0xFF.toByte(), 0x0D, 0x07)
        val begin = screen.lastScript()

        controller.onRawAdvertisement(session, 1_000, -70, beacon, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ReceptionScreenCopy.rawCount("en", 1), screen.text("countLabel"))
        assertEquals(begin, screen.lastScript())

        controller.onRawAdvertisement(session, 1_001, -60, remoteId, "AA:BB:CC:DD:EE:FF")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("VALRIRA_RECEPTION.push(1001, -60, \"0516faff0d07\", \"AA:BB:CC:DD:EE:FF\")", screen.lastScript())

        controller.onRawAdvertisement(session, 1_002, -60, remoteId, "aa:bb:cc:dd:ee:ff")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("VALRIRA_RECEPTION.push(1002, -60, \"0516faff0d07\", null)", screen.lastScript())
        assertEquals(ReceptionScreenCopy.rawCount("en", 3), screen.text("countLabel"))

        // Stale sessions are dropped; the rate shows once the first 60 s window has closed.
        controller.onRawAdvertisement("older", 1_003, -60, beacon, null)
        advance(60_000)
        controller.onRawAdvertisement(session, 61_000, -60, beacon, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ReceptionScreenCopy.rawCount("en", 4) + " · 4/min", screen.text("countLabel"))
    }
}
