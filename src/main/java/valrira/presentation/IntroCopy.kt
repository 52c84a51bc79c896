package valrira.presentation

/**
 * The two short labels of the intro: the skip button text and the
 * description of the opening animation, per language.
 *
 * Unknown languages fall back to German.
 */
object IntroCopy {

    /**
     * Keys are meant to match AppLanguage.CODES; a code missing from either map silently shows the
     * German text.
     */
    private val skip = mapOf(
        "de" to "Intro überspringen",
        "en" to "Skip intro",
        "uk" to "Пропустити вступ",
        "ar" to "تخطي المقدمة",
        "fr" to "Passer l’introduction",
        "fi" to "Ohita esittely",
        "pl" to "Pomiń intro",
        "it" to "Salta introduzione",
    )

    private val description = mapOf(
        "de" to "TACET-Startanimation",
        "en" to "TACET opening animation",
        "uk" to "Початкова анімація TACET",
        "ar" to "رسوم بدء TACET",
        "fr" to "Animation d’ouverture TACET",
        "fi" to "TACET-käynnistysanimaatio",
        "pl" to "Animacja startowa TACET",
        "it" to "Animazione di avvio TACET",
    )

    /**
     * getValue cannot throw here because "de" is a key of both maps.
     */
    fun skip(language: String): String = skip[language] ?: skip.getValue("de")

    fun description(language: String): String = description[language] ?: description.getValue("de")
}
