package valrira.presentation

import valrira.intake.PassiveReceptionController
import valrira.intake.ReceptionCapabilities
import valrira.intake.RemoteIdAdvertisement
import valrira.intake.UsbReceiverTap
import valrira.licensing.AndroidInstallationIdentity
import valrira.licensing.OfflineLicenseStore
import valrira.licensing.OfflineLicenseVerifier

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.io.ByteArrayInputStream

import org.json.JSONObject

/**
 * Die laufende BLE-Passiv-Empfangserfahrung als eigenstaendige Activity.
 * Einziger Eingang: [PassiveReceptionController].
 *
 * Dekodierung und Darstellung leben in der lokalen Seite
 * `reception.html` — [PassiveReceptionController.ReceptionSink] leitet
 * die Scan-Funde einzeln dorthin weiter, statt selbst zu dekodieren.
 */
class PassiveReceptionActivity : Activity(), PassiveReceptionController.ReceptionSink, UsbReceiverTap.Output {

    private lateinit var licenseStore: OfflineLicenseStore
    private val backgroundColor = Color.rgb(4, 13, 24)
    private val mainThread = Handler(Looper.getMainLooper())

    private var controller: PassiveReceptionController? = null
    private var statusLabel: TextView? = null
    private var countLabel: TextView? = null
    private var usbLabel: TextView? = null
    private var receptionView: WebView? = null
    private var toggle: Button? = null
    /** Roher Zaehler — unabhaengig von dekodierbaren Geraeten. Zeigt,
     * dass BLE-Hardware ueberhaupt empfaengt. */
    private var rawCount = 0

    /** Ist die lokale Dekoder-Seite (`reception.html`) fertig geladen?
     * Vor diesem Zeitpunkt geht kein JS-Aufruf raus; ein geparkter
     * [pendingBegin] wird beim Abschluss des Ladens nachgeholt. */
    private var receptionPageReady = false
    private var pendingBegin: String? = null
    /** Ob [startUsb] nachgeholt werden muss, sobald die Seite geladen ist. */
    private var usbAfterPageReady = false

    /** Passiver USB-Empfang ueber einen angesteckten Empfaenger. */
    private var usbTap: UsbReceiverTap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        licenseStore = OfflineLicenseStore(this)
        window.statusBarColor = backgroundColor
        window.navigationBarColor = backgroundColor

        val density = resources.displayMetrics.density
        val padding = (24 * density).toInt()
        val root = FrameLayout(this).apply {
            setBackgroundColor(backgroundColor)
        }
        val scroll = ScrollView(this).apply { isFillViewport = true }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
        }
        body.addView(createLine(density, ReceptionScreenCopy.title(language()), 22f))
        // Hinweis fuer maschinell uebersetzte Sprachen.
        if (language() in MACHINE_TRANSLATED_LANGUAGES) {
            body.addView(createLine(density, ReceptionScreenCopy.machineTranslated(language()), 12f, Color.rgb(255, 225, 105)))
        }
        val status = createLine(density, ReceptionScreenCopy.idle(language()), 16f, Color.rgb(176, 196, 222))
        val count = createLine(density, "", 14f, Color.rgb(140, 160, 185))
        // Statuszeile fuer den USB-Empfaenger, getrennt von `count`.
        val usb = createLine(density, "", 12f, Color.rgb(176, 196, 222))
        val button = Button(this).apply {
            text = ReceptionScreenCopy.start(language())
            setOnClickListener { onToggle() }
        }
        // Vergleichslauf: laufenden Empfang beenden und neu anfordern.
        val comparison = Button(this).apply {
            text = ReceptionScreenCopy.comparisonRun(language())
            setOnClickListener {
                val current = controller ?: return@setOnClickListener
                // Stops a running reception first, so the new request starts from a stopped state.
                if (current.isReceiving()) current.stop()
                current.requestReception(false)
                refreshToggle()
            }
        }
        // Angaben zur Empfangsfaehigkeit dieses Geraets.
        val deviceHeading = createLine(density, ReceptionScreenCopy.deviceHeading(language()), 14f, Color.rgb(176, 196, 222))
        val capabilities = ReceptionCapabilities.read(this)
        val deviceNote = createLine(density, ReceptionScreenCopy.capabilities(language(), capabilities), 12f, Color.rgb(120, 138, 160))
        val back = Button(this).apply {
            text = ReceptionScreenCopy.back(language())
            setOnClickListener { finish() }
        }
        body.addView(status)
        body.addView(button)
        body.addView(count)
        body.addView(usb)
        body.addView(createReceptionView(), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        body.addView(createLine(density, ReceptionScreenCopy.notYetDecoded(language()), 12f, Color.rgb(120, 138, 160)))
        body.addView(comparison)
        body.addView(createLine(density, ReceptionScreenCopy.comparisonNote(language()), 11f, Color.rgb(120, 138, 160)))
        body.addView(deviceHeading)
        body.addView(deviceNote)
        body.addView(back)

        statusLabel = status
        countLabel = count
        usbLabel = usb
        toggle = button
        scroll.addView(body, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        root.addView(scroll, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        setContentView(root)

        // Passed as lambdas, so the licence check, the language and USB attachment are
        // re-evaluated each time the controller asks.
        controller = PassiveReceptionController(
            this,
            this,
            { isLicensed() },
            { language() },
            { UsbReceiverTap.isAttached(this) },
        )
        usbTap = UsbReceiverTap(this, this)
    }

    private fun createLine(
        density: Float,
        text: String,
        size: Float,
        color: Int = Color.WHITE,
    ) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
    }

    /**
     * Lokale Dekoder-Seite in derselben App-Sprache, ohne Netzwerk-,
     * Datei- oder Content-Zugriff.
     */
    private fun createReceptionView(): WebView {
        // This is a static WebView setting, so it applies to every WebView in the process, not
        // only this one.
        WebView.setWebContentsDebuggingEnabled(false)
        return WebView(this).also { view ->
            applyLocalPageSettings(view.settings, domStorage = false)
            view.setBackgroundColor(backgroundColor)
            view.webViewClient = object : WebViewClient() {
                // Every request the page makes gets an empty text/plain body, so no subresource
                // content reaches the page.
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?,
                ): WebResourceResponse {
                    // Dieses WebView laedt nichts nach: jede dennoch
                    // gestellte Anfrage bekommt leeren Inhalt.
                    return WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        ByteArrayInputStream(ByteArray(0)),
                    )
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // onPageFinished can fire more than once for the same page. Only the first
                    // call sets the language, replays the parked begin and resumes USB, so none of
                    // these run twice.
                    if (receptionPageReady) return // nur der erste Abschluss zaehlt
                    receptionPageReady = true
                    // Only a language from RECEPTION_LANGUAGES is placed inside the JS string
                    // literal. Any other value, including one from the intent extra, becomes "de".
                    val safeLanguage = if (language() in RECEPTION_LANGUAGES) language() else "de"
                    // Sprache sofort setzen, unabhaengig davon, ob `begin()` kommt.
                    receptionView?.evaluateJavascript("VALRIRA_RECEPTION.language(\"$safeLanguage\")", null)
                    // Geparkten `begin()`-Aufruf nachholen.
                    pendingBegin?.let { script ->
                        receptionView?.evaluateJavascript(script, null)
                    }
                    pendingBegin = null
                    // Lief der Empfang schon, bevor die Seite fertig war:
                    // USB-Start jetzt nachziehen.
                    if (usbAfterPageReady) {
                        usbAfterPageReady = false
                        // Posted to the main looper instead of called directly, so startUsb runs
                        // after this callback returns. onDestroy removes it if it is still
                        // pending.
                        mainThread.post { startUsb() }
                    }
                }
            }
            val html = assets.open(RECEPTION_ASSET).bufferedReader(Charsets.UTF_8).use { reader ->
                reader.readText()
            }
            // The base URL only gives the inline page a fixed origin. Requests made against it are
            // answered empty by shouldInterceptRequest.
            view.loadDataWithBaseURL(LOCAL_RECEPTION_ORIGIN, html, "text/html", "UTF-8", null)
            receptionView = view
        }
    }

    /**
     * Schickt einen JS-Aufruf an die Dekoder-Seite — sofort, sobald sie
     * fertig ist. Vorher wird nur `begin` geparkt; alles andere faellt weg.
     * [onResult] liefert das Ergebnis des Aufrufs zurueck.
     */
    private fun sendToReception(script: String, isBegin: Boolean, onResult: ValueCallback<String>? = null) {
        val view = receptionView ?: return
        if (!receptionPageReady) {
            // Only the latest begin is parked, and a newer one replaces an older one. Pushes and
            // USB lines sent before the page is ready are dropped, not queued.
            if (isBegin) pendingBegin = script
            return
        }
        view.evaluateJavascript(script, onResult)
    }

    /**
     * Startet den USB-Empfang, sobald die Seite geladen ist und der
     * Empfang laeuft, und meldet das Ergebnis an den Controller.
     */
    private fun startUsb() {
        if (!receptionPageReady) return
        val current = controller ?: return
        if (!current.isReceiving()) return
        val tap = usbTap ?: return
        val status = tap.start()
        // The reading notice is sent only for a fresh start. ALREADY_ACTIVE reports nothing.
        if (status == UsbReceiverTap.StartStatus.STARTED) current.onUsbReceiverReading()
        when (status) {
            UsbReceiverTap.StartStatus.STARTED,
            UsbReceiverTap.StartStatus.ALREADY_ACTIVE,
            -> Unit
            // Only a missing device is reported with true. Every other failure status is reported
            // with false.
            UsbReceiverTap.StartStatus.DEVICE_NOT_FOUND ->
                current.onUsbReceiverLost(true)
            else -> current.onUsbReceiverLost(false)
        }
    }

    private fun onToggle() {
        val current = controller ?: return
        if (current.isReceiving()) {
            current.stop()
        } else {
            // Steht noch eine USB-Freigabe aus, wird der Empfang hier
            // nicht angefordert.
            val tap = usbTap
            // requestPermissionIfNeeded is only called when a tap exists. When it returns true, a
            // USB permission request is pending and reception is not requested on this tap.
            val needsUsbPermission = tap != null && tap.requestPermissionIfNeeded()
            if (!needsUsbPermission) current.requestReception()
        }
        refreshToggle()
    }

    private fun isLicensed(): Boolean = isLicensed(licenseStore)

    /** Funde pro 60-Sekunden-Fenster, eingefroren bis zum Ende des
     * naechsten Fensters. Die Anzeige wandert nur mit dem naechsten
     * Fund mit, nie ohne einen. */
    private var rateShown = -1
    private var rateWindowStartMs = 0L
    private var rateWindowCount = 0

    /**
     * Each call counts the current find. A find that arrives 60 s or more after the window start
     * closes the window with that find included. Example: the window starts at 0 ms, 45 finds
     * arrive, then one more at 61000 ms. The count becomes 46, "46/min" is shown, and a new window
     * starts at 61000 ms. A window is only closed by a find, so it can last longer than 60 s.
     */
    private fun rateSuffix(): String {
        val now = SystemClock.elapsedRealtime()
        // Zero means no window has been started yet. onReceptionState("STARTED") sets a real start
        // time instead.
        if (rateWindowStartMs == 0L) rateWindowStartMs = now
        rateWindowCount++
        if (now - rateWindowStartMs >= RATE_WINDOW_MS) {
            rateShown = rateWindowCount
            rateWindowStartMs = now
            rateWindowCount = 0
        }
        // rateShown stays -1 until the first window closes, so no rate is shown before then.
        return if (rateShown < 0) "" else " · $rateShown/min"
    }

    private fun refreshToggle() {
        val receiving = controller?.isReceiving() == true
        toggle?.text = if (receiving) {
            ReceptionScreenCopy.stop(language())
        } else {
            ReceptionScreenCopy.start(language())
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        controller?.onPermissionResult(requestCode, permissions, grantResults)
        refreshToggle()
    }

    override fun onPause() {
        controller?.onPause()
        // The USB tap stops together with the controller whenever the screen is paused.
        usbTap?.stop()
        refreshToggle()
        super.onPause()
    }

    override fun onDestroy() {
        // Pending posted work, such as a deferred startUsb, is dropped before the controller and
        // tap are released.
        mainThread.removeCallbacksAndMessages(null)
        controller?.onDestroy()
        controller = null
        usbTap?.stop()
        usbTap = null
        usbLabel = null
        receptionView?.destroy()
        receptionView = null
        statusLabel = null
        countLabel = null
        toggle = null
        super.onDestroy()
    }

    private fun rawCountLine(): String =
        ReceptionScreenCopy.rawCount(language(), rawCount)

    // region ReceptionSink — Scan-Funde an die Dekoder-Seite

    override fun onRawAdvertisement(
        scanSessionId: String,
        receivedAtElapsedMs: Long,
        rssi: Int,
        rawAdvertisement: ByteArray,
        radioAddress: String?,
    ) {
        rawCount++
        countLabel?.text = rawCountLine() + rateSuffix()
        // Nur Remote-ID-Werbungen gehen an die Dekoder-Seite; alle
        // anderen zaehlen nur im Rohzaehler.
        if (!RemoteIdAdvertisement.isRemoteIdAdvertisement(rawAdvertisement)) return
        // Funkadresse nur im erwarteten Format weitergeben, sonst `null`.
        val address = radioAddress
            ?.takeIf { RADIO_ADDRESS_PATTERN.matches(it) }
            ?.let { "\"$it\"" }
            ?: "null"
        sendToReception(
            "VALRIRA_RECEPTION.push($receivedAtElapsedMs, $rssi, " +
                "\"${rawAdvertisement.lowerHex()}\", $address)",
            isBegin = false,
        )
    }

    override fun onReceptionState(code: String, userText: String) {
        // An empty userText keeps the previous status text.
        if (userText.isNotEmpty()) statusLabel?.text = userText
        if (code == "STARTED") {
            // Zaehler und Ratenfenster fuer die neue Sitzung zuruecksetzen.
            rawCount = 0
            // The first rate window of a session is measured from the session start, not from the
            // first find.
            rateWindowStartMs = SystemClock.elapsedRealtime()
            rateWindowCount = 0
            rateShown = -1
            countLabel?.text = rawCountLine()
            val safeLanguage = if (language() in RECEPTION_LANGUAGES) language() else "de"
            val beginScript =
                "VALRIRA_RECEPTION.begin(${System.currentTimeMillis()}, " +
                    "${SystemClock.elapsedRealtime()}, \"$safeLanguage\")"
            sendToReception(beginScript, isBegin = true)
            // Seite noch nicht bereit: USB-Start nachziehen, sobald sie
            // fertig ist.
            if (receptionPageReady) mainThread.post { startUsb() } else usbAfterPageReady = true
        }
        if (code == "RECEPTION_USB_ONLY") {
            usbLabel?.text = ReceptionScreenCopy.usbOnly(language())
        }
        // After any state change that leaves reception stopped, the deferred USB start is
        // cancelled and the tap is stopped.
        val stillReceiving = controller?.isReceiving() == true
        if (!stillReceiving) {
            usbAfterPageReady = false
            usbTap?.stop() // ohne Empfang auch kein USB-Empfang
        }
        refreshToggle()
    }

    // endregion

    // region UsbReceiverTap.Output — Rohzeilen

    override fun onUsbConnectionReset() {
        sendToReception("VALRIRA_RECEPTION.usbConnectionReset()", isBegin = false)
    }

    override fun onUsbLine(receivedAtElapsedMs: Long, line: String) {
        sendToReception(
            "VALRIRA_RECEPTION.pushUsb($receivedAtElapsedMs, ${JSONObject.quote(line)})",
            isBegin = false,
        ) { result ->
            // Die Seite meldet `true`, wenn die Zeile ein Fund war.
            if (result == "true") {
                controller?.onUsbFind()
            }
        }
    }

    override fun onUsbLineDiscarded() {
        sendToReception("VALRIRA_RECEPTION.usbLineDiscarded()", isBegin = false)
    }

    override fun onUsbStatus(code: String) {
        usbLabel?.text = when (code) {
            "STARTED" ->
                if (controller?.isUsbOnly() == true) ReceptionScreenCopy.usbOnly(language())
                else ReceptionScreenCopy.usbStatus(language(), code)
            else -> ReceptionScreenCopy.usbStatus(language(), code)
        }
        // Uses the same mapping as startUsb: a vanished device reports true and a reader failure
        // reports false.
        if (code == "DEVICE_GONE") controller?.onUsbReceiverLost(true)
        if (code == "READER_FAILED")
            controller?.onUsbReceiverLost(false)
    }

    // endregion

    private fun ByteArray.lowerHex(): String {
        // Each byte becomes exactly two characters.
        val out = StringBuilder(size * 2)
        for (value in this) {
            // Masks the signed byte to 0..255 before splitting it into nibbles. For example, byte
            // -1 becomes 255, which gives "ff", and 10 gives "0a".
            val unsigned = value.toInt() and 0xff
            out.append("0123456789abcdef"[unsigned ushr 4]).append("0123456789abcdef"[unsigned and 0x0f])
        }
        return out.toString()
    }

    /**
     * Resolved on every call. The order is the intent extra through AppLanguage.fromExtra, then
     * the first configured locale's language, then "de".
     */
    private fun language(): String =
        AppLanguage.fromExtra(intent?.getStringExtra(AppLanguage.EXTRA))
            ?: resources.configuration.locales[0]?.language ?: "de"

    internal companion object {
        /** Lizenzpruefung bei jedem Aufruf neu, nicht nur einmal beim Oeffnen
         * des Screens. Ohne Geraetekennung, gepruefte Zeit oder gespeicherte
         * Lizenz gilt die Lizenz als nicht vorhanden. Der Einstieg
         * ([PresentationActivity]) fragt dieselbe Pruefung. */
        internal fun isLicensed(licenseStore: OfflineLicenseStore): Boolean {
            // Any exception while deriving the fingerprint counts as unlicensed.
            val fingerprint = try {
                AndroidInstallationIdentity().sha256()
            } catch (e: Exception) {
                null
            } ?: return false
            val geraetezeit = licenseStore.checkedNow(System.currentTimeMillis()) ?: return false
            val license = licenseStore.load() ?: return false
            val decision = OfflineLicenseVerifier.verify(license, fingerprint, geraetezeit)
            // Because of the short-circuit, recordVerifiedTime is only called when the grant holds,
            // and a false result from it still denies. A missing issuedAtMs falls back to the checked
            // time.
            return decision.grants("CIVIC_PRESENTATION")
                && licenseStore.recordVerifiedTime(geraetezeit, decision.issuedAtMs ?: geraetezeit)
        }

        /**
         * Einstellungen fuer eine lokale Seite: JavaScript an, kein Datei-,
         * Content-, Netzwerk- oder Standortzugriff. [domStorage] nur fuer
         * eine Seite, die selbst etwas speichert.
         */
        internal fun applyLocalPageSettings(settings: WebSettings, domStorage: Boolean) {
            settings.apply {
                javaScriptEnabled = true
                // Kein eigenes, fremdes Netzwerk innerhalb dieser Seite.
                allowFileAccess = false
                allowContentAccess = false
                blockNetworkLoads = true
                domStorageEnabled = domStorage
                setGeolocationEnabled(false)
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }

        const val RECEPTION_ASSET = "reception.html"
        // Fester lokaler Ursprung der Dekoder-Seite.
        const val LOCAL_RECEPTION_ORIGIN = "https://valrira.local/"
        const val RATE_WINDOW_MS = 60_000L
        // Sprachen, die die Dekoder-Seite kennt; sonst gilt "de".
        val RECEPTION_LANGUAGES = setOf("de", "en", "uk", "ar", "fr", "fi", "pl", "it")
        // Sprachen, deren Texte maschinell uebersetzt sind.
        val MACHINE_TRANSLATED_LANGUAGES = setOf("fi", "pl", "it")

        // Erwartetes Format der Funkadresse (sechs Hex-Paare, Grossbuchstaben).
        val RADIO_ADDRESS_PATTERN = Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$")
    }
}
