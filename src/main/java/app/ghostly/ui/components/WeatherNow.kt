/*
 * A weather kind with its amount; weatherAt always pairs CLEAR with zero.
 */
package app.ghostly.ui.components

class WeatherNow(val kind: Weather, val amount: Float)
