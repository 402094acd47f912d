/*
 * Checks the display formatters: byte sizes, Russian plural forms and their translation, and ruble
 * amounts.
 */
package app.ghostly.ui

import app.ghostly.i18n.L10n
import app.ghostly.ui.components.rub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class FormatTest {
    @AfterTest
    fun backToRussian() = L10n.install("ru", emptyMap())

    @Test
    fun bytesStepUpBy1024() {
        assertEquals("512 Б", Format.bytes(512))
        assertEquals("1.5 КБ", Format.bytes(1536))
        // 12,345,678 / 1024 / 1024 = 11.77..., which is shown with one decimal as 11.8.
        assertEquals("11.8 МБ", Format.bytes(12_345_678))
        assertEquals("5.0 ГБ", Format.bytes(5L shl 30))
    }

    @Test
    fun pluralTakesSlavicFormsAndTranslatesThem() {
        L10n.install("ru", emptyMap())
        val days = listOf(1, 3, 5, 11, 14, 21, 22, 111, 0).map { Format.plural(it, "день", "дня", "дней") }
        // 111 takes the third form like 11 because its last two digits are 11, while 21 ends in 1
        // and takes the first.
        assertEquals(listOf("день", "дня", "дней", "дней", "дней", "день", "дня", "дней", "дней"), days)
        L10n.install("en", mapOf("день" to "day", "дней" to "days"))
        // With English installed, 2 and 21 both give the translated third form, so only 1 is
        // singular there.
        assertEquals(listOf("day", "days", "days"), listOf(1, 2, 21).map { Format.plural(it, "день", "дня", "дней") })
    }

    @Test
    fun rublesGroupThousandsAndKeepUpToTwoDecimals() {
        // Non-breaking spaces separate the thousands and the currency sign, and the decimal
        // separator is a comma.
        assertEquals("1\u00A0200\u00A0₽", rub(1200))
        assertEquals("99,5\u00A0₽", 99.5.rub())
        assertEquals("0,33\u00A0₽", (1.0 / 3).rub())
    }
}
