/*
 * Lists the languages a user can pick. Each entry pairs a locale tag with a string resource, so
 * the language's name can be shown translated. Entries come in declaration order, so a list built
 * from them puts System first.
 */
package com.syrenex

import com.syrenex.res.Res
import com.syrenex.res.language_albanian
import com.syrenex.res.language_bulgarian
import com.syrenex.res.language_croatian
import com.syrenex.res.language_czech
import com.syrenex.res.language_danish
import com.syrenex.res.language_dutch
import com.syrenex.res.language_english
import com.syrenex.res.language_estonian
import com.syrenex.res.language_finnish
import com.syrenex.res.language_french
import com.syrenex.res.language_german
import com.syrenex.res.language_greek
import com.syrenex.res.language_hungarian
import com.syrenex.res.language_italian
import com.syrenex.res.language_latvian
import com.syrenex.res.language_lithuanian
import com.syrenex.res.language_norwegian
import com.syrenex.res.language_polish
import com.syrenex.res.language_portuguese
import com.syrenex.res.language_romanian
import com.syrenex.res.language_russian
import com.syrenex.res.language_serbian
import com.syrenex.res.language_slovak
import com.syrenex.res.language_slovenian
import com.syrenex.res.language_spanish
import com.syrenex.res.language_swedish
import com.syrenex.res.language_system
import com.syrenex.res.language_turkish
import com.syrenex.res.language_ukrainian

import org.jetbrains.compose.resources.StringResource

/* App languages: a locale tag (null = follow the system) and a translated label. */
enum class AppLanguage(val tag: String?, val labelRes: StringResource) {
    /**
     * A null tag means no locale is forced, so code reading tag must handle null rather than treat
     * it as a language code.
     */
    System(null, Res.string.language_system),
    English("en", Res.string.language_english),
    Greek("el", Res.string.language_greek),
    German("de", Res.string.language_german),
    French("fr", Res.string.language_french),
    Spanish("es", Res.string.language_spanish),
    Italian("it", Res.string.language_italian),
    /**
     * The bare tag "pt" carries no region, so it names Portuguese in general, not one regional
     * variant.
     */
    Portuguese("pt", Res.string.language_portuguese),
    Dutch("nl", Res.string.language_dutch),
    Turkish("tr", Res.string.language_turkish),
    Russian("ru", Res.string.language_russian),
    Polish("pl", Res.string.language_polish),
    Ukrainian("uk", Res.string.language_ukrainian),
    Czech("cs", Res.string.language_czech),
    Hungarian("hu", Res.string.language_hungarian),
    Swedish("sv", Res.string.language_swedish),
    /**
     * "no" is the BCP 47 tag for Norwegian as a whole, rather than the "nb" or "nn" written forms.
     */
    Norwegian("no", Res.string.language_norwegian),
    Romanian("ro", Res.string.language_romanian),
    Finnish("fi", Res.string.language_finnish),
    Danish("da", Res.string.language_danish),
    Bulgarian("bg", Res.string.language_bulgarian),
    /**
     * The tag holds both a language and a script subtag, so code that reads it must not assume a
     * two-letter code.
     */
    SerbianLatin("sr-Latn", Res.string.language_serbian),
    Croatian("hr", Res.string.language_croatian),
    Slovenian("sl", Res.string.language_slovenian),
    Albanian("sq", Res.string.language_albanian),
    Lithuanian("lt", Res.string.language_lithuanian),
    Latvian("lv", Res.string.language_latvian),
    Slovak("sk", Res.string.language_slovak),
    Estonian("et", Res.string.language_estonian)
}

/** How many languages the app can be switched to: every entry but [AppLanguage.System]. */
val SUPPORTED_LANGUAGE_COUNT = AppLanguage.entries.size - 1
