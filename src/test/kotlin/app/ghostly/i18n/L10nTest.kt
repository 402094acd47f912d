/*
 * Loads language files into the global L10n and checks how tr behaves: it maps Russian keys to
 * translations, fills {0}, falls back to English for an unknown language and returns the key
 * itself when a file lacks it.
 */
package app.ghostly.i18n

import app.ghostly.ui.Tab
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class L10nTest {
    @AfterTest
    fun backToRussian() = L10n.install("ru", emptyMap())

    @Test
    fun languageFilesTranslateKeysAndKeepPlaceholders() = runBlocking {
        L10n.load("en")
        assertEquals("Exit", tr("Выход"))
        assertEquals("Switching to Berlin", tr("Переключаюсь на {0}", "Berlin"))
        L10n.load("de")
        assertEquals("Einstellungen", Tab.SETTINGS.title)
    }

    @Test
    fun unknownLanguageGetsEnglishAndMissingKeysStayRussian() = runBlocking {
        L10n.load("it")
        assertEquals("en" to "Exit", L10n.language to tr("Выход"))
        // The German file leaves the cabinet's strings out: they show their Russian keys.
        L10n.load("de")
        assertEquals("Пополнение баланса", tr("Пополнение баланса"))
    }
}
