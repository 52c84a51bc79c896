/*
 * Supplies the user-facing texts of the receive flow in eight languages: de, en, uk, ar, fr, fi,
 * pl and it. Each public function passes a language code and one private map to pick. pick returns
 * that language's entry, or the German entry when the code has no exact key. silent also fills a
 * seconds count into its text, and scannerStatus turns a scanner reason code into one of four
 * messages or an empty string. The maps are read-only properties, set up once when the object is
 * first used, so the order of calls does not matter.
 */
package valrira.intake

import java.util.Locale

/**
 * Receive-flow texts per language, falling back to German for unknown languages.
 */
object ReceptionCopy {

    /**
     * Heading of the permission rationale. Like every accessor here, it only delegates to pick, so
     * a language missing from this map falls back to German for this text alone.
     */
    fun rationaleTitle(language: String): String = pick(language, TITLE)

    /**
     * The body it returns has two paragraphs, split by the embedded blank line in each BODY entry,
     * so the caller's text view must keep line breaks.
     */
    fun rationaleBody(language: String): String = pick(language, BODY)

    /**
     * Label for the choice that accepts the permission request, paired with continueWithout as the
     * alternative.
     */
    fun grant(language: String): String = pick(language, GRANT)

    fun continueWithout(language: String): String = pick(language, CONTINUE_WITHOUT)

    /**
     * Shown after the user declines. The text names a start-reception action by its label, so that
     * quoted label has to stay in step with the real control.
     */
    fun declined(language: String): String = pick(language, DECLINED)

    /**
     * Used when Android will no longer show the request, so the user is pointed to the system
     * settings. openSettings and close give the two button labels.
     */
    fun permanentlyDenied(language: String): String = pick(language, PERMANENT)

    fun openSettings(language: String): String = pick(language, OPEN_SETTINGS)

    fun close(language: String): String = pick(language, CLOSE)

    /**
     * Fallback message for when opening the Android settings does not succeed.
     */
    fun settingsUnavailable(language: String): String = pick(language, SETTINGS_UNAVAILABLE)

    /**
     * started and stopped are plain status lines with no placeholders.
     */
    fun started(language: String): String = pick(language, STARTED)

    fun stopped(language: String): String = pick(language, STOPPED)

    /**
     * Formats with Locale.ROOT, so the digits do not change with the device's default locale.
     * Example: silent("en", 45) gives "Nothing received for 45 s. No report is not an all-clear:
     * ...". A language without an entry gets the German template, with 45 filled in the same way.
     */
    fun silent(language: String, seconds: Long): String =
        pick(language, SILENT).format(Locale.ROOT, seconds)

    /**
     * Returned when the device cannot guarantee reception without transmitting. The wording says
     * the demonstration scenarios stay usable.
     */
    fun notEnforceable(language: String): String = pick(language, NOT_ENFORCEABLE)

    /**
     * BLUETOOTH_OFF is also returned by scannerStatus for the code BLUETOOTH_TURNED_OFF, so
     * editing this map changes both messages.
     */
    fun bluetoothOff(language: String): String = pick(language, BLUETOOTH_OFF)

    fun startFailed(language: String): String = pick(language, START_FAILED)

    /**
     * Message for the unlicensed case. Its count of demonstration scenarios is written as a word
     * in each language, not passed in.
     */
    fun notLicensed(language: String): String = pick(language, NOT_LICENSED)

    /**
     * Two variants of losing the USB receiver. The plain one says that this device cannot receive
     * without transmitting once the receiver is gone.
     */
    fun usbReceiverLost(language: String): String = pick(language, USB_RECEIVER_LOST)

    /**
     * This variant says Bluetooth is unavailable as well. The choice between the two is left to
     * the caller.
     */
    fun usbReceiverLostNoBluetooth(language: String): String =
        pick(language, USB_RECEIVER_LOST_NO_BLUETOOTH)

    /** Coarse gate reasons, never raw Android text. */
    fun scannerStatus(language: String, reasonCode: String): String = when {
        // Branches are tested from top to bottom with exact, case-sensitive string matches. A code
        // that no branch matches returns an empty string rather than a German fallback, so an
        // empty result means the code was not recognized.
        reasonCode == "RAW_BLE_FLOOD_LIMIT_EXCEEDED" -> pick(language, FLOOD_GUARD)
        // Reuses the same text as bluetoothOff, so both routes show an identical message.
        reasonCode == "BLUETOOTH_TURNED_OFF" -> pick(language, BLUETOOTH_OFF)
        // Both revocation codes map to the same message, so the user cannot tell whether
        // revocation happened during reception or while stopping.
        reasonCode == "PERMISSION_REVOKED" || reasonCode == "PERMISSION_REVOKED_ON_STOP" ->
            pick(language, PERMISSION_REVOKED)
        // Any code with this prefix matches, whatever follows it. Example: "ANDROID_SCAN_FAILED_2"
        // gives the SCAN_FAILED text without showing the platform's own error. The scanner's
        // refresh-failure constant also leads to this message.
        reasonCode.startsWith("ANDROID_SCAN_FAILED_") || reasonCode == AndroidBleScanner.SCAN_REFRESH_FAILED ->
            pick(language, SCAN_FAILED)
        else -> ""
    }

    /**
     * Looks up the exact key first. Example: pick("fr", CLOSE) gives "Fermer", while "es", "EN" or
     * "en-US" all miss and give "Schließen". getValue throws NoSuchElementException when "de" is
     * absent, so every map must keep a German entry.
     */
    private fun pick(language: String, map: Map<String, String>): String =
        map[language] ?: map.getValue("de")

    /**
     * Each map holds one entry for each of the eight languages. Entries are joined with + across
     * lines, so each piece needs its trailing space, or words run together.
     */
    private val TITLE = mapOf(
        "de" to "Für den Empfang braucht TACET eine Freigabe",
        "en" to "TACET needs a permission to receive",
        "uk" to "Для прийому TACET потрібен дозвіл",
        "ar" to "يحتاج TACET إلى إذن للاستقبال",
        "fr" to "TACET a besoin d’une autorisation pour la réception",
        "fi" to "TACET tarvitsee vastaanottoa varten luvan",
        "pl" to "Do odbioru TACET potrzebuje uprawnienia",
        "it" to "Per la ricezione TACET necessita di un'autorizzazione",
    )

    /**
     * Each entry has two paragraphs split by an embedded blank line. The first names the Android
     * permission by its label as shown in each language, the second lists what the app does not
     * do. Quotes follow each language's own style, so straight quotes inside an entry are escaped.
     */
    private val BODY = mapOf(
        "de" to "Android verlangt für das Mithören von Funkkennungen die Freigabe " +
            "\"Geräte in der Nähe\". TACET nutzt sie ausschließlich, um die Kennungen zu empfangen, " +
            "die Drohnen ohnehin aussenden.\n\nKein Standortzugriff. Keine Internetverbindung. " +
            "Nichts wird gespeichert.",
        "en" to "Android requires the \"Nearby devices\" permission to listen for radio " +
            "identifiers. TACET uses it solely to receive the identifiers that drones " +
            "broadcast anyway.\n\nNo location access. No internet connection. Nothing is stored.",
        "uk" to "Android вимагає дозвіл «Пристрої поблизу», щоб прослуховувати радіопозивні. " +
            "TACET використовує його виключно для прийому позивних, які дрони й так передають." +
            "\n\nБез доступу до геопозиції. Без інтернету. Нічого не зберігається.",
        "ar" to "يتطلب Android إذن «الأجهزة القريبة» للاستماع إلى معرّفات الراديو. " +
            "يستخدمه TACET حصريًا لاستقبال المعرّفات التي تبثها الطائرات المسيّرة على أي حال." +
            "\n\nلا وصول إلى الموقع. لا اتصال بالإنترنت. لا يتم تخزين أي شيء.",
        "fr" to "Android exige l’autorisation « Appareils à proximité » pour écouter les " +
            "identifiants radio. TACET ne l’utilise que pour recevoir les identifiants que " +
            "les drones émettent de toute façon.\n\nAucun accès à la localisation. Aucune " +
            "connexion internet. Rien n’est enregistré.",
        "fi" to "Android vaatii radiotunnisteiden kuunteluun luvan \"Lähellä olevat laitteet\". " +
            "TACET käyttää sitä ainoastaan vastaanottaakseen tunnisteet, joita droonit joka " +
            "tapauksessa lähettävät.\n\nEi sijainnin käyttöä. Ei internetyhteyttä. Mitään " +
            "ei tallenneta.",
        "pl" to "Android wymaga do nasłuchiwania identyfikatorów radiowych uprawnienia " +
            "\"Urządzenia w pobliżu\". TACET używa go wyłącznie do odbierania identyfikatorów, " +
            "które drony i tak nadają.\n\nBrak dostępu do lokalizacji. Brak połączenia z " +
            "internetem. Nic nie jest zapisywane.",
        "it" to "Android richiede l'autorizzazione \"Dispositivi nelle vicinanze\" per ascoltare " +
            "gli identificativi radio. TACET la usa esclusivamente per ricevere gli identificativi " +
            "che i droni trasmettono comunque.\n\nNessun accesso alla posizione. Nessuna " +
            "connessione Internet. Non viene salvato nulla.",
    )

    /**
     * Short button labels; grant is paired with CONTINUE_WITHOUT as the two answers to the
     * rationale.
     */
    private val GRANT = mapOf(
        "de" to "Freigabe erteilen",
        "en" to "Grant permission",
        "uk" to "Надати дозвіл",
        "ar" to "منح الإذن",
        "fr" to "Accorder l’autorisation",
        "fi" to "Myönnä lupa",
        "pl" to "Udziel uprawnienia",
        "it" to "Concedi autorizzazione",
    )

    private val CONTINUE_WITHOUT = mapOf(
        "de" to "Ohne Empfang fortfahren",
        "en" to "Continue without reception",
        "uk" to "Продовжити без прийому",
        "ar" to "المتابعة بدون استقبال",
        "fr" to "Continuer sans réception",
        "fi" to "Jatka ilman vastaanottoa",
        "pl" to "Kontynuuj bez odbioru",
        "it" to "Continua senza ricezione",
    )

    /**
     * Each entry quotes the start-reception control by its label in that language. Renaming that
     * control means editing all eight quotes.
     */
    private val DECLINED = mapOf(
        "de" to "Ohne diese Freigabe zeigt TACET die hinterlegten Vorführszenarien. Den Empfang " +
            "können Sie jederzeit über \"Empfang starten\" nachholen.",
        "en" to "Without this permission TACET shows the stored demonstration scenarios. You can " +
            "start reception at any time via \"Start reception\".",
        "uk" to "Без цього дозволу TACET показує збережені демонстраційні сценарії. Прийом " +
            "можна увімкнути будь-коли через «Почати прийом».",
        "ar" to "بدون هذا الإذن يعرض TACET سيناريوهات العرض المخزّنة. يمكنك بدء الاستقبال " +
            "في أي وقت عبر «بدء الاستقبال».",
        "fr" to "Sans cette autorisation, TACET affiche les scénarios de démonstration " +
            "enregistrés. Vous pouvez lancer la réception à tout moment via « Démarrer " +
            "la réception ».",
        "fi" to "Ilman tätä lupaa TACET näyttää tallennetut esittelyskenaariot. Voit ottaa " +
            "vastaanoton käyttöön milloin tahansa valitsemalla \"Aloita vastaanotto\".",
        "pl" to "Bez tego uprawnienia TACET pokazuje zapisane scenariusze demonstracyjne. " +
            "Odbiór można w każdej chwili uruchomić później przez \"Uruchom odbiór\".",
        "it" to "Senza questa autorizzazione TACET mostra gli scenari dimostrativi memorizzati. " +
            "Può avviare la ricezione in qualsiasi momento tramite \"Avvia ricezione\".",
    )

    /**
     * Pairs with OPEN_SETTINGS and CLOSE. The permissions section is named in each language's
     * wording of the Android settings.
     */
    private val PERMANENT = mapOf(
        "de" to "Die Freigabe wurde dauerhaft abgelehnt. Sie lässt sich in den Android-Einstellungen " +
            "unter Berechtigungen wieder erteilen.",
        "en" to "The permission was permanently denied. You can grant it again in the Android " +
            "settings under Permissions.",
        "uk" to "Дозвіл остаточно відхилено. Його можна надати знову в налаштуваннях Android " +
            "у розділі «Дозволи».",
        "ar" to "تم رفض الإذن نهائيًا. يمكن منحه مجددًا من إعدادات Android ضمن الأذونات.",
        "fr" to "L’autorisation a été refusée définitivement. Vous pouvez l’accorder à nouveau " +
            "dans les paramètres Android, sous Autorisations.",
        "fi" to "Lupa on evätty pysyvästi. Sen voi myöntää uudelleen Androidin asetuksissa " +
            "kohdassa Luvat.",
        "pl" to "Uprawnienie zostało trwale odrzucone. Można je ponownie przyznać w ustawieniach " +
            "Androida w sekcji Uprawnienia.",
        "it" to "L'autorizzazione è stata negata in modo permanente. Può essere concessa di nuovo " +
            "nelle impostazioni di Android, alla voce Autorizzazioni.",
    )

    private val OPEN_SETTINGS = mapOf(
        "de" to "Einstellungen öffnen",
        "en" to "Open settings",
        "uk" to "Відкрити налаштування",
        "ar" to "فتح الإعدادات",
        "fr" to "Ouvrir les paramètres",
        "fi" to "Avaa asetukset",
        "pl" to "Otwórz ustawienia",
        "it" to "Apri impostazioni",
    )

    /**
     * Plain label with no placeholders, read only through close.
     */
    private val CLOSE = mapOf(
        "de" to "Schließen",
        "en" to "Close",
        "uk" to "Закрити",
        "ar" to "إغلاق",
        "fr" to "Fermer",
        "fi" to "Sulje",
        "pl" to "Zamknij",
        "it" to "Chiudi",
    )

    /**
     * Single-sentence error with no placeholders.
     */
    private val SETTINGS_UNAVAILABLE = mapOf(
        "de" to "Die Android-Einstellungen ließen sich nicht öffnen.",
        "en" to "The Android settings could not be opened.",
        "uk" to "Не вдалося відкрити налаштування Android.",
        "ar" to "تعذر فتح إعدادات Android.",
        "fr" to "Impossible d’ouvrir les paramètres Android.",
        "fi" to "Androidin asetuksia ei voitu avata.",
        "pl" to "Nie udało się otworzyć ustawień Androida.",
        "it" to "Impossibile aprire le impostazioni di Android.",
    )

    /**
     * Confirmation that reception is running, stating that the app only listens.
     */
    private val STARTED = mapOf(
        "de" to "Empfang läuft. TACET hört mit, sendet nicht.",
        "en" to "Reception active. TACET listens, it does not transmit.",
        "uk" to "Прийом активний. TACET слухає, не передає.",
        "ar" to "الاستقبال نشط. يستمع TACET ولا يرسل.",
        "fr" to "Réception active. TACET écoute, il n’émet pas.",
        "fi" to "Vastaanotto käynnissä. TACET kuuntelee, ei lähetä.",
        "pl" to "Odbiór trwa. TACET nasłuchuje, nie nadaje.",
        "it" to "Ricezione in corso. TACET ascolta, non trasmette.",
    )

    /**
     * Each entry must contain exactly one %d, because silent passes one argument. A second %d
     * would throw MissingFormatArgumentException, and any literal percent sign would need to be
     * written as %%. Word order differs by language, so the placeholder sits wherever the grammar
     * puts it, for example inside the Finnish "%d s:n".
     */
    private val SILENT = mapOf(
        "de" to "Seit %d s nichts empfangen. Keine Meldung ist keine Entwarnung: Entweder " +
            "sendet keine Drohne in Reichweite, oder der Empfang ist gestört.",
        "en" to "Nothing received for %d s. No report is not an all-clear: either no drone " +
            "in range is transmitting, or reception is impaired.",
        "uk" to "Нічого не отримано вже %d с. Відсутність повідомлень не означає відбій " +
            "тривоги: або жоден дрон поблизу не передає, або прийом порушено.",
        "ar" to "لم يُستقبل شيء منذ %d ث. غياب البلاغات لا يعني زوال الخطر: إما أنه لا توجد " +
            "طائرة مسيّرة ترسل ضمن النطاق، أو أن الاستقبال مضطرب.",
        "fr" to "Rien reçu depuis %d s. L’absence de signalement n’est pas une levée d’alerte : " +
            "soit aucun drone à portée n’émet, soit la réception est perturbée.",
        "fi" to "Mitään ei ole vastaanotettu %d s:n aikana. Ilmoituksen puuttuminen ei ole vaara " +
            "ohi -ilmoitus: joko kantaman sisällä ei lähetä yksikään drooni tai vastaanotto on " +
            "häiriintynyt.",
        "pl" to "Od %d s nic nie odebrano. Brak komunikatu nie oznacza odwołania alarmu: albo " +
            "żaden dron w zasięgu nie nadaje, albo odbiór jest zakłócony.",
        "it" to "Nulla ricevuto da %d s. L'assenza di segnalazioni non è un cessato allarme: " +
            "o nessun drone nel raggio di ricezione sta trasmettendo, oppure la ricezione è " +
            "disturbata.",
    )

    /**
     * Plain confirmation of stopping, with no placeholders.
     */
    private val STOPPED = mapOf(
        "de" to "Empfang beendet.",
        "en" to "Reception stopped.",
        "uk" to "Прийом зупинено.",
        "ar" to "تم إيقاف الاستقبال.",
        "fr" to "Réception arrêtée.",
        "fi" to "Vastaanotto lopetettu.",
        "pl" to "Odbiór zakończony.",
        "it" to "Ricezione terminata.",
    )

    /**
     * The required platform release is written into all eight entries as text, so a change to that
     * requirement means editing each one.
     */
    private val NOT_ENFORCEABLE = mapOf(
        "de" to "Dieses Gerät kann den Empfang nicht garantiert sendefrei ausführen. TACET " +
            "setzt dafür Android 16.1 voraus und empfängt hier deshalb nicht. Die Vorführszenarien " +
            "bleiben nutzbar.",
        "en" to "This device cannot perform reception with a guaranteed transmit-free radio. " +
            "TACET requires Android 16.1 for that and therefore does not receive here. The " +
            "demonstration scenarios remain available.",
        "uk" to "Цей пристрій не може вести прийом із гарантовано вимкненою передачею. TACET " +
            "потребує для цього Android 16.1 і тому тут не приймає. Демонстраційні сценарії " +
            "залишаються доступними.",
        "ar" to "لا يستطيع هذا الجهاز تنفيذ الاستقبال دون إرسال مضمون. يتطلب TACET نظام " +
            "Android 16.1 لذلك ولا يستقبل هنا. تبقى سيناريوهات العرض متاحة.",
        "fr" to "Cet appareil ne peut pas assurer une réception garantie sans émission. TACET " +
            "exige Android 16.1 pour cela et ne reçoit donc pas ici. Les scénarios de " +
            "démonstration restent disponibles.",
        "fi" to "Tämä laite ei pysty takaamaan, että vastaanotto tapahtuu lähettämättä. TACET " +
            "edellyttää tähän Android 16.1:n eikä siksi vastaanota tässä. Esittelyskenaariot " +
            "ovat edelleen käytettävissä.",
        "pl" to "To urządzenie nie może wykonywać odbioru z gwarancją braku nadawania. TACET " +
            "wymaga do tego Androida 16.1 i dlatego nie odbiera tutaj. Scenariusze demonstracyjne " +
            "pozostają dostępne.",
        "it" to "Questo dispositivo non può eseguire la ricezione con la garanzia di non trasmettere. " +
            "Per questo TACET richiede Android 16.1 e quindi qui non riceve. Gli scenari " +
            "dimostrativi restano utilizzabili.",
    )

    /**
     * Shared by bluetoothOff and the BLUETOOTH_TURNED_OFF branch of scannerStatus. The text asks
     * the user to switch Bluetooth on and to start reception again.
     */
    private val BLUETOOTH_OFF = mapOf(
        "de" to "Bluetooth ist ausgeschaltet. TACET empfängt über Bluetooth. Bitte Bluetooth " +
            "einschalten und den Empfang neu starten.",
        "en" to "Bluetooth is switched off. TACET receives over Bluetooth. Please switch " +
            "Bluetooth on and start reception again.",
        "uk" to "Bluetooth вимкнено. TACET приймає через Bluetooth. Увімкніть Bluetooth і " +
            "почніть прийом знову.",
        "ar" to "البلوتوث مُطفأ. يستقبل TACET عبر البلوتوث. يُرجى تشغيل البلوتوث وبدء الاستقبال من جديد.",
        "fr" to "Le Bluetooth est désactivé. TACET reçoit via Bluetooth. Veuillez activer " +
            "le Bluetooth et relancer la réception.",
        "fi" to "Bluetooth on pois päältä. TACET vastaanottaa Bluetoothin kautta. Kytke " +
            "Bluetooth päälle ja käynnistä vastaanotto uudelleen.",
        "pl" to "Bluetooth jest wyłączony. TACET odbiera przez Bluetooth. Proszę włączyć " +
            "Bluetooth i ponownie uruchomić odbiór.",
        "it" to "Il Bluetooth è disattivato. TACET riceve tramite Bluetooth. Attivare il " +
            "Bluetooth e riavviare la ricezione.",
    )

    /**
     * Generic start failure with no detail from the platform.
     */
    private val START_FAILED = mapOf(
        "de" to "Der Empfang ließ sich nicht starten.",
        "en" to "Reception could not be started.",
        "uk" to "Не вдалося почати прийом.",
        "ar" to "تعذر بدء الاستقبال.",
        "fr" to "Impossible de démarrer la réception.",
        "fi" to "Vastaanottoa ei voitu käynnistää.",
        "pl" to "Nie udało się uruchomić odbioru.",
        "it" to "Impossibile avviare la ricezione.",
    )

    /**
     * Read only through scannerStatus, for the code RAW_BLE_FLOOD_LIMIT_EXCEEDED. The text says
     * intake is being limited, not stopped.
     */
    private val FLOOD_GUARD = mapOf(
        "de" to "Sehr viele Funkfunde in kurzer Zeit. TACET begrenzt die Aufnahme.",
        "en" to "Very many radio hits in a short time. TACET is limiting intake.",
        "uk" to "Дуже багато радіознахідок за короткий час. TACET обмежує прийом.",
        "ar" to "عدد كبير جدًا من الالتقاطات في وقت قصير. يحد TACET من الاستقبال.",
        "fr" to "Très nombreuses détections radio en peu de temps. TACET limite l’acquisition.",
        "fi" to "Hyvin paljon radiohavaintoja lyhyessä ajassa. TACET rajoittaa havaintojen " +
            "keräämistä.",
        "pl" to "Bardzo wiele wykryć radiowych w krótkim czasie. TACET ogranicza rejestrację.",
        "it" to "Moltissimi rilevamenti radio in poco tempo. TACET limita l'acquisizione.",
    )

    /**
     * Read only through scannerStatus, for both revocation codes. The text says reception has
     * already ended.
     */
    private val PERMISSION_REVOKED = mapOf(
        "de" to "Die Freigabe wurde entzogen. Der Empfang ist beendet.",
        "en" to "The permission was withdrawn. Reception has stopped.",
        "uk" to "Дозвіл скасовано. Прийом зупинено.",
        "ar" to "تم سحب الإذن. توقف الاستقبال.",
        "fr" to "L’autorisation a été retirée. La réception est arrêtée.",
        "fi" to "Lupa on peruttu. Vastaanotto on lopetettu.",
        "pl" to "Uprawnienie zostało cofnięte. Odbiór został zakończony.",
        "it" to "L'autorizzazione è stata revocata. La ricezione è terminata.",
    )

    /**
     * The number of demonstration scenarios appears as a word in every entry, so a different count
     * needs eight edits.
     */
    private val NOT_LICENSED = mapOf(
        "de" to "Der Empfang gehört zur lizenzierten Fassung. Ohne Lizenz zeigt TACET die " +
            "drei hinterlegten Vorführszenarien vollständig, empfängt aber nicht.",
        "en" to "Reception is part of the licensed edition. Without a licence TACET shows " +
            "the three stored demonstration scenarios in full, but does not receive.",
        "uk" to "Прийом входить до ліцензованої версії. Без ліцензії TACET повністю показує три " +
            "збережені демонстраційні сценарії, але не приймає.",
        "ar" to "الاستقبال جزء من النسخة المرخّصة. بدون ترخيص يعرض TACET سيناريوهات العرض " +
            "الثلاثة المخزّنة كاملةً، لكنه لا يستقبل.",
        "fr" to "La réception fait partie de l’édition sous licence. Sans licence, TACET " +
            "affiche intégralement les trois scénarios de démonstration, mais ne reçoit pas.",
        "fi" to "Vastaanotto kuuluu lisensoituun versioon. Ilman lisenssiä TACET näyttää " +
            "kolme tallennettua esittelyskenaariota kokonaisuudessaan, mutta ei vastaanota.",
        "pl" to "Odbiór należy do wersji licencjonowanej. Bez licencji TACET pokazuje w pełni " +
            "trzy zapisane scenariusze demonstracyjne, ale nie odbiera.",
        "it" to "La ricezione fa parte della versione con licenza. Senza licenza TACET mostra " +
            "integralmente i tre scenari dimostrativi memorizzati, ma non riceve.",
    )

    /**
     * Explains that reception stopped because the USB receiver is gone and the device alone cannot
     * receive without transmitting.
     */
    private val USB_RECEIVER_LOST = mapOf(
        "de" to "Der USB-Empfänger ist nicht mehr verbunden. Dieses Gerät kann ohne ihn nicht " +
            "garantiert sendefrei empfangen. Der Empfang ist beendet.",
        "en" to "The USB receiver is no longer connected. Without it this device cannot " +
            "receive with a guaranteed transmit-free radio. Reception has stopped.",
        "uk" to "USB-приймач більше не підключено. Без нього цей пристрій не може вести прийом " +
            "із гарантовано вимкненою передачею. Прийом зупинено.",
        "ar" to "لم يعد مستقبل USB متصلًا. بدونه لا يستطيع هذا الجهاز الاستقبال دون إرسال " +
            "مضمون. توقف الاستقبال.",
        "fr" to "Le récepteur USB n’est plus connecté. Sans lui, cet appareil ne peut pas " +
            "assurer une réception garantie sans émission. La réception est arrêtée.",
        "fi" to "USB-vastaanotin ei ole enää kytkettynä. Ilman sitä tämä laite ei pysty " +
            "takaamaan, että vastaanotto tapahtuu lähettämättä. Vastaanotto on lopetettu.",
        "pl" to "Odbiornik USB nie jest już podłączony. Bez niego to urządzenie nie może " +
            "odbierać z gwarancją braku nadawania. Odbiór został zakończony.",
        "it" to "Il ricevitore USB non è più collegato. Senza di esso questo dispositivo " +
            "non può ricevere con la garanzia di non trasmettere. La ricezione è terminata.",
    )

    /**
     * Shorter sibling of USB_RECEIVER_LOST, for when Bluetooth is not available either.
     */
    private val USB_RECEIVER_LOST_NO_BLUETOOTH = mapOf(
        "de" to "Der USB-Empfänger ist nicht mehr verbunden, und Bluetooth steht nicht zur " +
            "Verfügung. Der Empfang ist beendet.",
        "en" to "The USB receiver is no longer connected, and Bluetooth is not available. " +
            "Reception has stopped.",
        "uk" to "USB-приймач більше не підключено, а Bluetooth недоступний. Прийом зупинено.",
        "ar" to "لم يعد مستقبل USB متصلًا، والبلوتوث غير متاح. توقف الاستقبال.",
        "fr" to "Le récepteur USB n’est plus connecté et le Bluetooth n’est pas disponible. " +
            "La réception est arrêtée.",
        "fi" to "USB-vastaanotin ei ole enää kytkettynä, eikä Bluetooth ole käytettävissä. " +
            "Vastaanotto on lopetettu.",
        "pl" to "Odbiornik USB nie jest już podłączony, a Bluetooth jest niedostępny. " +
            "Odbiór został zakończony.",
        "it" to "Il ricevitore USB non è più collegato e il Bluetooth non è disponibile. " +
            "La ricezione è terminata.",
    )

    /**
     * Read only through scannerStatus, both for the ANDROID_SCAN_FAILED_ prefix and for the
     * scanner's refresh-failure constant. The text blames the system rather than quoting its
     * error.
     */
    private val SCAN_FAILED = mapOf(
        "de" to "Der Empfang wurde vom System beendet.",
        "en" to "Reception was terminated by the system.",
        "uk" to "Прийом припинено системою.",
        "ar" to "أنهى النظام الاستقبال.",
        "fr" to "La réception a été interrompue par le système.",
        "fi" to "Järjestelmä lopetti vastaanoton.",
        "pl" to "Odbiór został zakończony przez system.",
        "it" to "La ricezione è stata terminata dal sistema.",
    )
}
