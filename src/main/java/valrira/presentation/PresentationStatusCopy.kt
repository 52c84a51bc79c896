/*
 * Builds the localized status message for the demo's loading or failure state. One table keyed by
 * language code holds three strings per language, and text picks a row, then two entries by
 * position; nothing is cached or changed.
 */
package valrira.presentation

internal object PresentationStatusCopy {
    /** Loading or failure status text followed by the synthetic-data notice; unknown languages fall back to German. */
    fun text(language: String, failed: Boolean): String {
        // Matching is exact, so codes like "en-US" or "EN" get the German row.
        val row = copy[language] ?: copy.getValue("de")
        // Index 0 is loading, 1 is failure and 2 is the notice; text("en", true) yields the
        // failure sentence, a blank line, then "Synthetic test data only · no live detection".
        return "${row[if (failed) 1 else 0]}\n\n${row[2]}"
    }

    /**
     * Each row must keep this order with at least three entries, since text reads positions 0 to 2
     * and a shorter row would throw; a new language needs only a new key in this layout.
     */
    private val copy = mapOf(
        "de" to listOf(
            "TACET-Demo wird geladen …",
            "Die lokale TACET-Demo konnte nicht angezeigt werden. Bitte die App erneut öffnen. Bleibt der Fehler, das Demopaket erneut erzeugen.",
            "Nur synthetische Testdaten · keine Live-Erkennung",
        ),
        "en" to listOf(
            "Loading TACET demo …",
            "The local TACET demo could not be displayed. Please reopen the app. If the error persists, regenerate the demo package.",
            "Synthetic test data only · no live detection",
        ),
        "uk" to listOf(
            "Завантаження демо TACET …",
            "Не вдалося показати локальне демо TACET. Відкрийте застосунок знову. Якщо помилка залишається, створіть демопакет повторно.",
            "Лише синтетичні тестові дані · без виявлення наживо",
        ),
        "ar" to listOf(
            "جارٍ تحميل عرض TACET …",
            "تعذر عرض النسخة التجريبية المحلية من TACET. أعد فتح التطبيق. إذا استمر الخطأ، أعد إنشاء حزمة العرض التجريبية.",
            "بيانات اختبار اصطناعية فقط · لا كشف مباشر",
        ),
        "fr" to listOf(
            "Chargement de la démo TACET …",
            "Impossible d’afficher la démo TACET locale. Rouvrez l’application. Si l’erreur persiste, générez à nouveau le paquet de démonstration.",
            "Données de test synthétiques uniquement · aucune détection en direct",
        ),
        "fi" to listOf(
            "TACET-demoa ladataan …",
            "Paikallista TACET-demoa ei voitu näyttää. Avaa sovellus uudelleen. Jos virhe jatkuu, luo demopaketti uudelleen.",
            "Vain synteettisiä testitietoja · ei reaaliaikaista tunnistusta",
        ),
        "pl" to listOf(
            "Ładowanie demo TACET …",
            "Nie udało się wyświetlić lokalnego demo TACET. Proszę ponownie otworzyć aplikację. Jeśli błąd się utrzyma, należy ponownie wygenerować pakiet demo.",
            "Tylko syntetyczne dane testowe · brak wykrywania na żywo",
        ),
        "it" to listOf(
            "Caricamento demo TACET …",
            "Impossibile visualizzare la demo locale di TACET. Riaprire l'app. Se l'errore persiste, rigenerare il pacchetto demo.",
            "Solo dati di prova sintetici · nessun rilevamento dal vivo",
        ),
    )
}
