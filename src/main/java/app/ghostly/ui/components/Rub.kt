/*
 * Money in roubles, called in two forms: rub(x) and x.rub().
 */
package app.ghostly.ui.components

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** "1 200 ₽", with up to two decimals when the amount has them ("99,5 ₽"). */
fun Number.rub(): String {
    val symbols = DecimalFormatSymbols(Locale.ROOT).apply {
        groupingSeparator = '\u00A0'
        decimalSeparator = ','
    }
    return DecimalFormat("#,##0.##", symbols).format(toDouble()) + "\u00A0₽"
}

@JvmName("rubOf")
fun rub(v: Number): String = v.rub()
