package app.ghostly.ui.screens

/** Страницы (подэкраны) интерфейса. */
internal enum class Page { MAIN, ROUTING, DNS, APPS, PROXY, ADVANCED, ABOUT, LOGS }
