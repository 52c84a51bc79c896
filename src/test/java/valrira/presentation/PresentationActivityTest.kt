package valrira.presentation

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import valrira.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class PresentationActivityTest {
    /**
     * The same Application the activity runs in, so the assets, filesDir and MapAnchorStore used
     * here are the ones the activity reads.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun host() = AndroidKeyStoreStandIn.install()

    private fun launch(): ActivityController<PresentationActivity> =
        Robolectric.buildActivity(PresentationActivity::class.java).setup()

    /**
     * These helpers reach private fields by their string names, so renaming a field in the
     * activity breaks these tests only when they run, not when they compile.
     */
    private fun PresentationActivity.page() = ReflectionHelpers.getField<WebView>(this, "pageView")
    private fun PresentationActivity.client() = shadowOf(page()).webViewClient
    private fun PresentationActivity.status() = ReflectionHelpers.getField<TextView>(this, "statusLabel")
    /**
     * The shadow keeps only the most recent evaluateJavascript call, so any assertion on it sees
     * just the last script the activity sent.
     */
    private fun PresentationActivity.lastScript() = shadowOf(page()).lastEvaluatedJavascript
    /**
     * Plays the page's reply to the last evaluated script; the result is JSON text, so a language
     * arrives quoted ("\"uk\"") and an anchor arrives as an array ("[48.1,11.5]").
     */
    private fun PresentationActivity.answer(result: String) = shadowOf(page()).lastEvaluatedJavascriptCallback.onReceiveValue(result)
    private fun PresentationActivity.finishPage() = client().onPageFinished(page(), "https://valrira.local/")

    /**
     * A hand-made request that defaults to a main-frame GET with a user gesture; it never reports
     * a redirect and carries no headers.
     */
    private fun request(url: String, method: String = "GET", mainFrame: Boolean = true, gesture: Boolean = true) =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = gesture
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

    @Test
    fun loadsDemoPageAndReportsFailure() {
        val controller = launch()
        val screen = controller.get()
        // The demo page is loaded as data under the local base URL, so relative map URLs resolve
        // to valrira.local and reach shouldInterceptRequest.
        val load = shadowOf(screen.page()).lastLoadDataWithBaseURL
        assertEquals("https://valrira.local/", load.baseUrl)
        assertTrue(load.data.contains("VALRIRA_MAP"))
        assertEquals(PresentationStatusCopy.text("en", false), screen.status().text.toString())
        assertEquals(View.VISIBLE, screen.status().visibility)

        // Finishing the page hides the status label; the error checks that follow start from this
        // hidden state.
        screen.finishPage()
        assertEquals(View.GONE, screen.status().visibility)
        // A sub-resource error leaves the page; a main-frame error shows the failure.
        screen.client().onReceivedError(screen.page(), request("https://valrira.local/karte/x.png", mainFrame = false), null)
        assertEquals(View.GONE, screen.status().visibility)
        screen.client().onReceivedError(screen.page(), request("https://valrira.local/"), null)
        assertEquals(View.VISIBLE, screen.status().visibility)
        assertEquals(PresentationStatusCopy.text("en", true), screen.status().text.toString())

        // A second activity is destroyed before its client fires; the late finish and error
        // callbacks must leave its load state CLOSED.
        val closed = launch()
        val state = ReflectionHelpers.getField<PresentationLoadState>(closed.get(), "loadState")
        val client = closed.get().client()
        val view = closed.get().page()
        closed.pause().stop().destroy()
        client.onPageFinished(view, "https://valrira.local/")
        client.onReceivedError(view, request("https://valrira.local/"), null)
        assertEquals(PresentationLoadState.Phase.CLOSED, state.phase)
    }

    @Test
    fun introShowsPlaceholderAndEnds() {
        // Not yet drawn, so the animation has not run.
        val screen = Robolectric.buildActivity(PresentationActivity::class.java).create().start().postCreate(null).resume().get()
        val intro = ReflectionHelpers.getField<View>(screen, "intro")
        val image = ReflectionHelpers.getField<ImageView>(screen, "introImage")
        val skip = ReflectionHelpers.getField<Button>(screen, "skip")
        assertEquals(View.VISIBLE, intro.visibility)
        assertEquals(IntroCopy.description("en"), image.contentDescription)
        assertEquals(IntroCopy.skip("en"), skip.text.toString())
        assertEquals(R.drawable.intro, shadowOf(image.drawable).createdFromResId)
        skip.performClick()
        assertEquals(View.GONE, intro.visibility)

        // Drawing runs the animation through, and its end closes the intro.
        val shown = launch().get()
        assertEquals(View.GONE, ReflectionHelpers.getField<View>(shown, "intro").visibility)
    }

    @Test
    fun answersMapRequestsOffline() {
        val screen = launch().get()
        val client = screen.client()
        // Every answer below is non-null and forced with !!: refused requests get a 403 response
        // rather than falling through to the network.
        val style = client.shouldInterceptRequest(screen.page(), request("https://valrira.local/karte/style.json"))!!
        assertEquals("application/json", style.mimeType)
        assertEquals(app.assets.open("karte/style.json").readBytes().toList(), style.data.readBytes().toList())

        // o is the offset and n the length, so against the 100-byte file written below (byte i
        // holds value i) this asks for bytes 10 to 14.
        val slice = "https://valrira.local/karte/paket?o=10&n=5"
        val refused = client.shouldInterceptRequest(screen.page(), request(slice))!!
        // No package file exists yet, so even a well-formed slice is refused.
        assertEquals(403, refused.statusCode)
        val file = File(File(app.filesDir, OfflineMapPackage.DIRECTORY), OfflineMapPackage.FILE_NAME)
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(100) { it.toByte() })
        val served = client.shouldInterceptRequest(screen.page(), request(slice))!!
        assertEquals(listOf<Byte>(10, 11, 12, 13, 14), served.data.readBytes().toList())

        // Offset 96 plus length 5 ends at 101, past the 100-byte file; the others are a POST, a
        // path climbing out of karte, and a foreign host. Each gets 403 with an empty body.
        for (blocked in listOf(request("https://valrira.local/karte/paket?o=96&n=5"), request("https://valrira.local/karte/style.json", "POST"),
            request("https://valrira.local/karte/../reception.html"), request("https://example.org/karte/style.json"))) {
            val answer = client.shouldInterceptRequest(screen.page(), blocked)!!
            assertEquals(403, answer.statusCode)
            assertEquals(0, answer.data.readBytes().size)
        }
    }

    @Test
    fun handsAnchorToPageAndStoresWhatPageLearned() {
        val store = MapAnchorStore(app)
        store.save(47.3769, 8.5417)
        val controller = launch()
        val screen = controller.get()
        screen.finishPage()
        // Once the page finishes, the saved anchor is handed to the page as a script.
        assertEquals(MapAnchor.toScript(47.3769, 8.5417), screen.lastScript())

        // After each pause, the page's reply goes to the store. A valid pair overwrites the
        // anchor, "null" leaves it as it was, and "[]" clears it.
        controller.pause()
        screen.answer("[48.1351253,11.5819806]")
        assertEquals(MapAnchor.Reading.Set(48.1351253, 11.5819806), store.load())
        controller.resume().pause()
        screen.answer("null")
        assertEquals(MapAnchor.Reading.Set(48.1351253, 11.5819806), store.load())
        controller.resume().pause()
        screen.answer("[]")
        assertNull(store.load())
    }

    @Test
    fun usesPageLanguageOnceRead() {
        val screen = launch().get()
        screen.finishPage()
        // A known, quoted code from the page relabels skip at once and sets the language of later
        // error text.
        screen.answer("\"uk\"")
        assertEquals(IntroCopy.skip("uk"), ReflectionHelpers.getField<Button>(screen, "skip").text.toString())
        screen.client().onReceivedError(screen.page(), request("https://valrira.local/"), null)
        assertEquals(PresentationStatusCopy.text("uk", true), screen.status().text.toString())

        // "xx" is not a known code, so the error text stays in the English of the test's "en"
        // qualifier.
        val unknown = launch().get()
        unknown.finishPage()
        unknown.answer("\"xx\"")
        unknown.client().onReceivedError(unknown.page(), request("https://valrira.local/"), null)
        assertEquals(PresentationStatusCopy.text("en", true), unknown.status().text.toString())
    }

    @Test
    fun receptionLinkStaysClosedWithoutLicence() {
        val screen = launch().get()
        screen.finishPage()
        // Without a licence, the script that reveals the reception link is not the last one sent
        // after the page finishes.
        assertFalse(screen.lastScript() == ReceptionLink.REVEAL_SCRIPT)
        val client = screen.client()
        // true means the WebView does not load the link itself, and no activity is started in its
        // place. The page's own fragment loads normally (false), and a foreign site is kept from
        // loading (true).
        assertTrue(client.shouldOverrideUrlLoading(screen.page(), request(ReceptionLink.URL)))
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(client.shouldOverrideUrlLoading(screen.page(), request("https://valrira.local/#szenario")))
        assertTrue(client.shouldOverrideUrlLoading(screen.page(), request("https://example.org/")))

        // Only the call with all three flags true opens the link; making any single flag false
        // blocks it. A non-reception URL passes even with every flag false, and a null URL is
        // blocked.
        assertEquals(ReceptionLink.Decision.OPEN, ReceptionLink.decide(ReceptionLink.URL, true, true, true))
        assertEquals(ReceptionLink.Decision.BLOCK, ReceptionLink.decide(ReceptionLink.URL, true, false, true))
        assertEquals(ReceptionLink.Decision.BLOCK, ReceptionLink.decide(ReceptionLink.URL, false, true, true))
        assertEquals(ReceptionLink.Decision.BLOCK, ReceptionLink.decide(ReceptionLink.URL, true, true, false))
        assertEquals(ReceptionLink.Decision.PASS, ReceptionLink.decide("https://valrira.local/", false, false, false))
        assertEquals(ReceptionLink.Decision.BLOCK, ReceptionLink.decide(null, true, true, true))
    }
}
