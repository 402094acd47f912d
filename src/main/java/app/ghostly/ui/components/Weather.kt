/*
 * Weather kinds that weatherOf rolls and WeatherNow carries with an amount.
 */
package app.ghostly.ui.components

enum class Weather { CLEAR, RAIN, SNOW }
