/*
 * Supplies the localized text for the reception screen. Each string sits in a map keyed by
 * language code, and every accessor resolves it through pick, which falls back to the German entry
 * when the requested code has no entry. Most accessors return one fixed string. rawCount appends a
 * number, usbStatus turns a USB status code into one of the USB messages or an empty string, and
 * capabilities formats a ReceptionCapabilities value as six labelled lines. The object holds only
 * immutable maps, so calls share no changing state and need no particular order.
 */
package valrira.presentation

import valrira.intake.ReceptionCapabilities

/**
 * Texte fuer die Empfangsansicht.
 *
 * Nicht uebersetzte Sprachen folgen dem Deutschen.
 */
object ReceptionScreenCopy {

    /**
     * Every text map lists the same eight codes. A code added to one map but not to the others
     * gets the German text from the others, with no error.
     */
    private val title = mapOf(
        "de" to "Empfang", "en" to "Reception", "uk" to "Прийом", "ar" to "الاستقبال",
        "fr" to "Réception", "fi" to "Vastaanotto", "pl" to "Odbiór", "it" to "Ricezione"
    )

    /**
     * Returned by idle. The map keeps full sentences with final punctuation, so callers can show
     * it as it stands.
     */
    private val idle = mapOf(
        "de" to "Der Empfang ist nicht aktiv.",
        "en" to "Reception is not active.",
        "uk" to "Прийом неактивний.",
        "ar" to "الاستقبال غير نشط.",
        "fr" to "La réception n’est pas active.",
        "fi" to "Vastaanotto ei ole käynnissä.",
        "pl" to "Odbiór nie jest aktywny.",
        "it" to "La ricezione non è attiva."
    )

    /**
     * Start and stop labels are kept as separate maps, so the caller decides which one fits the
     * current reception state.
     */
    private val start = mapOf(
        "de" to "Empfang starten", "en" to "Start reception", "uk" to "Почати прийом",
        "ar" to "بدء الاستقبال", "fr" to "Démarrer la réception", "fi" to "Aloita vastaanotto",
        "pl" to "Uruchom odbiór", "it" to "Avvia ricezione"
    )

    private val stop = mapOf(
        "de" to "Empfang beenden", "en" to "Stop reception", "uk" to "Зупинити прийом",
        "ar" to "إيقاف الاستقبال", "fr" to "Arrêter la réception", "fi" to "Lopeta vastaanotto",
        "pl" to "Zakończ odbiór", "it" to "Termina ricezione"
    )

    /**
     * Label for the back action, returned by back.
     */
    private val back = mapOf(
        "de" to "Zurück", "en" to "Back", "uk" to "Назад", "ar" to "رجوع", "fr" to "Retour",
        "fi" to "Takaisin", "pl" to "Wstecz", "it" to "Indietro"
    )

    /**
     * Each entry ends with a separator and a space because rawCount appends the number directly.
     * Dropping the trailing space would join the digits to the label. French keeps its space
     * before the colon.
     */
    private val rawCount = mapOf(
        "de" to "Rohe Funkfunde: ", "en" to "Raw radio hits: ", "uk" to "Сирі радіознахідки: ",
        "ar" to "التقاطات راديو خام: ", "fr" to "Détections radio brutes : ",
        "fi" to "Raa'at radiohavainnot: ", "pl" to "Surowe wykrycia radiowe: ",
        "it" to "Rilevamenti radio grezzi: "
    )

    /**
     * Returned by notYetDecoded. The long entries are split with string concatenation inside each
     * pair. Because + binds tighter than the infix to, each pair still maps a code to the whole
     * sentence.
     */
    private val notYetDecoded = mapOf(
        "de" to  "Diese Ansicht zählt Funkfunde und Remote-ID-Meldungen. Sie zeigt keine " +
            "Karte und keine Luftfahrzeuge und bewertet nichts.",
        "en" to  "This view counts radio hits and Remote ID messages. It shows no map and no " +
            "aircraft and assesses nothing.",
        "uk" to  "Ця панель рахує радіознахідки та повідомлення Remote ID. Вона не показує "
            + "карту чи повітряні судна й нічого не оцінює.",
        "ar" to  "تحصي هذه الشاشة التقاطات الراديو ورسائل Remote ID. لا تعرض خريطة ولا "
            + "طائرات ولا تقيّم شيئًا.",
        "fr" to  "Cette vue compte les détections radio et les messages Remote ID. Elle "
            + "n’affiche ni carte ni aéronef et n’évalue rien.",
        "fi" to  "Tämä näkymä laskee radiohavaintoja ja Remote ID -ilmoituksia. Se ei näytä "
            + "karttaa eikä ilma-aluksia eikä arvioi mitään.",
        "pl" to  "Ten widok zlicza wykrycia radiowe i komunikaty Remote ID. Nie pokazuje "
            + "mapy ani statków powietrznych i niczego nie ocenia.",
        "it" to  "Questa vista conta rilevamenti radio e messaggi Remote ID. Non mostra "
            + "alcuna mappa né aeromobili e non valuta nulla."
    )

    /** Kennzeichnet eine nicht gegengelesene Uebersetzung. */
    private val machineTranslated = mapOf(
        "de" to  "Maschinell übersetzt · nicht muttersprachlich geprüft",
        "en" to  "Machine-translated · not reviewed by a native speaker",
        "uk" to  "Машинний переклад · не перевірено носієм мови",
        "ar" to  "ترجمة آلية · لم يراجعها متحدث أصلي",
        "fr" to  "Traduction automatique · non relue par un locuteur natif",
        "fi" to  "Konekäännös · äidinkielinen puhuja ei ole tarkistanut",
        "pl" to  "Tłumaczenie maszynowe · niesprawdzone przez rodzimego użytkownika języka",
        "it" to  "Traduzione automatica · non verificata da un madrelingua"
    )

    /**
     * Heading shown above the block that capabilities builds.
     */
    private val deviceHeading = mapOf(
        "de" to "Was dieses Telefon kann", "en" to "What this phone can do",
        "uk" to "Що може цей телефон", "ar" to "ما يستطيعه هذا الهاتف",
        "fr" to "Ce que ce téléphone peut faire", "fi" to "Mitä tämä puhelin osaa",
        "pl" to "Co potrafi ten telefon", "it" to "Cosa può fare questo telefono"
    )

    /**
     * ja and nein are used only through yesNo, which picks one of the two maps from a Boolean
     * before resolving the language.
     */
    private val ja = mapOf("de" to "ja", "en" to "yes", "uk" to "так", "ar" to "نعم", "fr" to "oui", "fi" to "kyllä", "pl" to "tak", "it" to "sì")
    private val nein = mapOf("de" to "nein", "en" to "no", "uk" to "ні", "ar" to "لا", "fr" to "non", "fi" to "ei", "pl" to "nie", "it" to "no")
    /**
     * Used only by yesNoUnknown when a capability value is null, meaning the device gave no answer
     * either way.
     */
    private val unbekannt = mapOf("de" to "unbekannt", "en" to "unknown", "uk" to "невідомо", "ar" to "غير معروف", "fr" to "inconnu", "fi" to "tuntematon", "pl" to "nieznane", "it" to "sconosciuto")

    /** Hinweis fuer WLAN Aware, wenn es vorhanden ist, aber noch nicht genutzt wird. */
    private val nochNichtGenutzt = mapOf(
        "de" to  "vorhanden, wird noch nicht genutzt",
        "en" to  "present, not used yet",
        "uk" to  "є, поки не використовується",
        "ar" to  "متوفر، غير مستخدم بعد",
        "fr" to  "présent, pas encore utilisé",
        "fi" to  "olemassa, ei vielä käytössä",
        "pl" to  "dostępne, jeszcze nieużywane",
        "it" to  "presente, non ancora utilizzato"
    )

    /**
     * capabilities reads these lists by position 0 to 5. Each list needs at least six labels in
     * the order Android, passive, Bluetooth LE, Bluetooth 5 extended, long range, Wi-Fi Aware. A
     * shorter list throws IndexOutOfBoundsException, and a reordered list puts labels next to the
     * wrong values. Technical names such as Android and Bluetooth stay in Latin script in every
     * language.
     */
    private val zeilen = mapOf(
        "de" to listOf("Android", "Strikt passiv möglich", "Bluetooth LE",
            "Bluetooth 5 erweitert", "Bluetooth 5 Long Range", "WLAN Aware"),
        "en" to listOf("Android", "Strictly passive possible", "Bluetooth LE",
            "Bluetooth 5 extended", "Bluetooth 5 long range", "Wi-Fi Aware"),
        "uk" to listOf("Android", "Суворо пасивний режим", "Bluetooth LE",
            "Bluetooth 5 розширений", "Bluetooth 5 Long Range", "Wi-Fi Aware"),
    "ar" to listOf("Android", "وضع سلبي صارم ممكن", "Bluetooth LE", "Bluetooth 5 الموسّع", "Bluetooth 5 بعيد المدى", "Wi-Fi Aware"),
        "fr" to listOf("Android", "Mode strictement passif possible", "Bluetooth LE",
            "Bluetooth 5 étendu", "Bluetooth 5 longue portée", "Wi-Fi Aware"),
        "fi" to listOf("Android", "Tiukka passiivisuus mahdollinen", "Bluetooth LE",
            "Bluetooth 5 laajennettu", "Bluetooth 5 Long Range", "WLAN Aware"),
        "pl" to listOf("Android", "Możliwy tryb ściśle pasywny", "Bluetooth LE",
            "Bluetooth 5 rozszerzony", "Bluetooth 5 Long Range", "Wi-Fi Aware"),
        "it" to listOf("Android", "Possibile in modo strettamente passivo", "Bluetooth LE",
            "Bluetooth 5 esteso", "Bluetooth 5 Long Range", "Wi-Fi Aware")
    )

    /** Beschriftung des Vergleichslaufs ohne Long Range. */
    private val comparisonRun = mapOf(
        "de" to "Vergleichslauf ohne Long Range",
        "en" to "Comparison run without long range",
        "uk" to "Порівняльний запуск без Long Range",
        "ar" to "تشغيل مقارنة بدون المدى البعيد",
        "fr" to "Essai comparatif sans longue portée",
        "fi" to "Vertailuajo ilman Long Rangea",
        "pl" to "Przebieg porównawczy bez Long Range",
        "it" to "Esecuzione di confronto senza Long Range"
    )

    /**
     * Explains the measurement run labelled by comparisonRun. The text refers the user to the
     * upper button for normal operation.
     */
    private val comparisonNote = mapOf(
        "de" to "Messwerkzeug: empfängt nur auf 1M statt auf allen Ebenen. Für den Betrieb den oberen Knopf verwenden.",
        "en" to "Measurement tool: receives on 1M only instead of all layers. Use the upper button for normal operation.",
        "uk" to "Інструмент вимірювання: приймає лише на 1M замість усіх рівнів. Для роботи використовуйте верхню кнопку.",
    "ar" to "أداة قياس: تستقبل على 1M فقط بدلاً من جميع الطبقات. للتشغيل العادي استخدم الزر العلوي.",
        "fr" to "Outil de mesure : reçoit uniquement en 1M au lieu de toutes les couches. Pour l’usage normal, utilisez le bouton du haut.",
        "fi" to "Mittaustyökalu: vastaanottaa vain 1M-tasolla kaikkien tasojen sijaan. Käytä normaalikäyttöön ylempää painiketta.",
        "pl" to "Narzędzie pomiarowe: odbiera tylko na 1M zamiast na wszystkich warstwach. Do normalnej pracy używać górnego przycisku.",
        "it" to "Strumento di misura: riceve solo su 1M invece che su tutti i livelli. Per il funzionamento usare il pulsante superiore."
    )

    /**
     * Used for the PERMISSION_REQUESTED code. It tells the user to start reception again once
     * permission has been confirmed.
     */
    private val usbPermission = mapOf(
        "de" to "USB-Empfänger: Freigabe am Telefon bestätigen, dann den Empfang neu starten.",
        "en" to "USB receiver: confirm the permission on the phone, then start reception again.",
        "uk" to "USB-приймач: підтвердьте дозвіл на телефоні, потім знову почніть прийом.",
        "ar" to "مستقبل USB: أكّد الإذن على الهاتف، ثم ابدأ الاستقبال من جديد.",
        "fr" to "Récepteur USB : confirmez l’autorisation sur le téléphone, puis relancez la réception.",
        "fi" to "USB-vastaanotin: vahvista lupa puhelimessa ja käynnistä sitten vastaanotto uudelleen.",
        "pl" to "Odbiornik USB: potwierdź uprawnienie w telefonie, a następnie ponownie uruchom odbiór.",
        "it" to "Ricevitore USB: confermare l'autorizzazione sul telefono, poi riavviare la ricezione."
    )

    /**
     * Used for the MULTIPLE_DEVICES code.
     */
    private val usbMultiple = mapOf(
        "de" to "Mehr als ein USB-Empfänger angeschlossen. TACET liest keinen davon.",
        "en" to "More than one USB receiver connected. TACET reads none of them.",
        "uk" to "Підключено більше одного USB-приймача. TACET не читає жодного з них.",
        "ar" to "تم توصيل أكثر من مستقبل USB. لا يقرأ TACET أيًا منها.",
        "fr" to "Plus d’un récepteur USB est connecté. TACET n’en lit aucun.",
        "fi" to "Useampi kuin yksi USB-vastaanotin on kytketty. TACET ei lue yhtäkään niistä.",
        "pl" to "Podłączono więcej niż jeden odbiornik USB. TACET nie odczytuje żadnego z nich.",
        "it" to "È collegato più di un ricevitore USB. TACET non ne legge nessuno."
    )

    /**
     * Shared by three codes in usbStatus: OPEN_FAILED, CLAIM_FAILED and INTERFACE_NOT_FOUND. The
     * user sees the same message for all three.
     */
    private val usbFailed = mapOf(
        "de" to "Der USB-Empfänger ließ sich nicht öffnen.",
        "en" to "The USB receiver could not be opened.",
        "uk" to "Не вдалося відкрити USB-приймач.",
        "ar" to "تعذر فتح مستقبل USB.",
        "fr" to "Impossible d’ouvrir le récepteur USB.",
        "fi" to "USB-vastaanotinta ei voitu avata.",
        "pl" to "Nie udało się otworzyć odbiornika USB.",
        "it" to "Impossibile aprire il ricevitore USB."
    )

    /**
     * Returned by usbOnly.
     */
    private val usbOnlyNow = mapOf(
        "de" to "Es empfängt nur der USB-Empfänger.",
        "en" to "Only the USB receiver is receiving.",
        "uk" to "Приймає лише USB-приймач.",
        "ar" to "يستقبل مستقبل USB وحده.",
        "fr" to "Seul le récepteur USB reçoit.",
        "fi" to "Vain USB-vastaanotin vastaanottaa.",
        "pl" to "Odbiera tylko odbiornik USB.",
        "it" to "Riceve solo il ricevitore USB."
    )

    /**
     * Unlike the field maps above, this map is built anew on each call and then resolved through
     * pick. The result is the same text, with one map allocated per call.
     */
    private fun usbNoPermission(language: String) = pick(mapOf(
        "de" to "USB-Empfänger ohne Freigabe: er wird nicht gelesen.",
        "en" to "USB receiver without permission: it is not read.",
        "uk" to "USB-приймач без дозволу: його не зчитують.",
        "ar" to "مستقبل USB بدون إذن: لا تتم قراءته.",
        "fr" to "Récepteur USB sans autorisation : il n’est pas lu.",
        "fi" to "USB-vastaanotin ilman lupaa: sitä ei lueta.",
        "pl" to "Odbiornik USB bez uprawnienia: nie jest odczytywany.",
        "it" to "Ricevitore USB senza autorizzazione: non viene letto."
    ), language)

    /**
     * Used for the READER_FAILED code. Its wording says the receiver can no longer be read, which
     * sets it apart from the open failures that share usbFailed.
     */
    private fun usbReaderFailed(language: String) = pick(mapOf(
        "de" to "Der USB-Empfänger lässt sich nicht mehr lesen.",
        "en" to "The USB receiver can no longer be read.",
        "uk" to "USB-приймач більше не вдається зчитати.",
        "ar" to "لم يعد من الممكن قراءة مستقبل USB.",
        "fr" to "Le récepteur USB ne peut plus être lu.",
        "fi" to "USB-vastaanotinta ei voi enää lukea.",
        "pl" to "Nie można już odczytać odbiornika USB.",
        "it" to "Il ricevitore USB non può più essere letto."
    ), language)

    /**
     * Used for the DEVICE_GONE code.
     */
    private fun usbGone(language: String) = pick(mapOf(
        "de" to "USB-Empfänger getrennt.",
        "en" to "USB receiver disconnected.",
        "uk" to "USB-приймач від'єднано.",
        "ar" to "تم فصل مستقبل USB.",
        "fr" to "Récepteur USB déconnecté.",
        "fi" to "USB-vastaanotin irrotettu.",
        "pl" to "Odbiornik USB odłączony.",
        "it" to "Ricevitore USB scollegato."
    ), language)

    /**
     * Returns the notice marking a text as machine-translated, resolved through pick like every
     * other accessor.
     */
    fun machineTranslated(language: String): String = pick(machineTranslated, language)

    /**
     * Resolves the screen title. An unlisted code such as "es" returns the German "Empfang".
     */
    fun title(language: String): String = pick(title, language)

    fun idle(language: String): String = pick(idle, language)

    fun start(language: String): String = pick(start, language)

    fun stop(language: String): String = pick(stop, language)

    fun back(language: String): String = pick(back, language)

    /**
     * Returns the scope text from the notYetDecoded map. Despite the name, the text describes what
     * the view counts and what it leaves out.
     */
    fun notYetDecoded(language: String): String = pick(notYetDecoded, language)

    /**
     * Appends the number through Int string conversion. For example, "fr" with 3 gives "Détections
     * radio brutes : 3", and a negative count keeps its minus sign.
     */
    fun rawCount(language: String, count: Int): String =
        pick(rawCount, language) + count

    /** Statuszeile zum USB-Empfaenger. Leer bei einem unbekannten Code. */
    fun usbStatus(language: String, code: String): String = when (code) {
        "PERMISSION_REQUESTED" -> pick(usbPermission, language)
        "MULTIPLE_DEVICES" -> pick(usbMultiple, language)
        "OPEN_FAILED", "CLAIM_FAILED", "INTERFACE_NOT_FOUND" -> pick(usbFailed, language)
        "READER_FAILED" -> usbReaderFailed(language)
        "PERMISSION_MISSING" -> usbNoPermission(language)
        "DEVICE_GONE" -> usbGone(language)
        else -> ""
    }

    /** Sagt, dass nur der USB-Empfaenger empfaengt. */
    fun usbOnly(language: String): String = pick(usbOnlyNow, language)

    /** Kennzeichnet den Vergleichslauf. */
    fun comparisonRun(language: String): String = pick(comparisonRun, language)

    /**
     * Meant to appear together with comparisonRun. Both use the same fallback, so they are always
     * in the same language.
     */
    fun comparisonNote(language: String): String = pick(comparisonNote, language)

    /**
     * Returns the heading for the capabilities block.
     */
    fun deviceHeading(language: String): String = pick(deviceHeading, language)

    /**
     * Zeilen je Sprache, in fester Reihenfolge:
     * Android, strikt passiv, Bluetooth LE, Bluetooth 5, Long Range, WLAN Aware.
     */
    fun capabilities(language: String, k: ReceptionCapabilities): String {
        // Unknown codes fall back to the German labels. yesNo and pick fall back the same way, so
        // the whole block stays German, for example for "es".
        val namen = zeilen[language] ?: zeilen.getValue("de")
        // Builds exactly six lines joined by newlines, with no trailing newline. The first line
        // shows the Android release with sdk_full in parentheses. Lines four and five can read
        // "unknown" because those fields are nullable. The sixth line shows "present, not used
        // yet" when Wi-Fi Aware is true rather than "yes", and "no" when it is false; for example,
        // in English a device without it gets "Wi-Fi Aware: no".
        return listOf(
            "${namen[0]}: ${k.androidRelease} (sdk_full ${k.sdkFull})",
            "${namen[1]}: ${yesNo(language, k.passiveScanEnforceable)}",
            "${namen[2]}: ${yesNo(language, k.bluetoothLe)}",
            "${namen[3]}: ${yesNoUnknown(language, k.extendedAdvertising)}",
            "${namen[4]}: ${yesNoUnknown(language, k.codedPhy)}",
            "${namen[5]}: ${if (k.wifiAware) pick(nochNichtGenutzt, language) else yesNo(language, false)}"
        ).joinToString("\n")
    }

    /**
     * Chooses the ja or nein map first and then resolves the language, so yes and no always come
     * out in the same language.
     */
    private fun yesNo(language: String, value: Boolean): String =
        pick(if (value) ja else nein, language)

    /**
     * Turns a three-way answer into text. In Finnish, null gives "tuntematon", true gives "kyllä"
     * and false gives "ei".
     */
    private fun yesNoUnknown(language: String, value: Boolean?): String =
        if (value == null) pick(unbekannt, language) else yesNo(language, value)

    /**
     * Looks up the exact code, which is case-sensitive, so "EN" or "de-DE" falls back to German.
     * getValue throws NoSuchElementException if a map has no "de" entry, so every map must keep
     * German.
     */
    private fun pick(map: Map<String, String>, language: String): String =
        map[language] ?: map.getValue("de")
}
