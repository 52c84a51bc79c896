package valrira.presentation

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import valrira.stubs.AndroidKeyStoreStandIn
import valrira.stubs.ShadowReceiverConnection
import valrira.stubs.ShadowReceiverRequest
import valrira.stubs.UsbReceiverStandIn

/**
 * Startet die App unter Robolectric mit den Stand-ins aus stubs/ und gibt aus,
 * was die Screens zeigen: `mvn -B -q test -Dtest=PresentationStart`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReceiverConnection::class, ShadowReceiverRequest::class])
class PresentationStart {

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        println("Launcher: ${launch.component?.className}")
        val screen = Robolectric.buildActivity(PresentationActivity::class.java, launch).create().start().postCreate(null).resume().get()
        val page = ReflectionHelpers.getField<WebView>(screen, "pageView")
        val status = ReflectionHelpers.getField<TextView>(screen, "statusLabel")
        println("Status while loading: ${status.text}")
        println("Intro: ${ReflectionHelpers.getField<android.view.View>(screen, "introImage").contentDescription}" +
            " / [${ReflectionHelpers.getField<Button>(screen, "skip").text}]")
        println("Page: ${shadowOf(page).lastLoadDataWithBaseURL.baseUrl} (${shadowOf(page).lastLoadDataWithBaseURL.data.length} characters)")

        MapAnchorStore(screen).save(52.52, 13.405)
        val client = shadowOf(page).webViewClient
        client.onPageFinished(page, "https://valrira.local/")
        println("Status after load: ${if (status.visibility == android.view.View.GONE) "(hidden)" else status.text}")
        println("Script to the page: ${shadowOf(page).lastEvaluatedJavascript}")

        val style = client.shouldInterceptRequest(page, request("https://valrira.local/karte/style.json"))!!
        println("karte/style.json: ${style.mimeType}, ${style.data.readBytes().size} bytes")
        val pmtiles = File(File(screen.filesDir, OfflineMapPackage.DIRECTORY), OfflineMapPackage.FILE_NAME)
        pmtiles.parentFile!!.mkdirs()
        pmtiles.writeBytes("PMTiles offline package stand-in".toByteArray())
        val slice = client.shouldInterceptRequest(page, request("https://valrira.local/karte/paket?o=8&n=7"))!!
        println("karte/paket?o=8&n=7: ${slice.mimeType}, \"${String(slice.data.readBytes())}\"")

        // Wie der Link: Empfang mit der Sprache der Seite, USB-Empfaenger angesteckt.
        UsbReceiverStandIn("1.0").attach(app, permitted = true)
        val reception = Robolectric.buildActivity(
            PassiveReceptionActivity::class.java,
            Intent(screen, PassiveReceptionActivity::class.java).putExtra(AppLanguage.EXTRA, "en"),
        ).setup().get()
        ReflectionHelpers.getField<Button>(reception, "toggle").performClick()
        println("Reception status: ${ReflectionHelpers.getField<TextView>(reception, "statusLabel").text}")
    }
}
