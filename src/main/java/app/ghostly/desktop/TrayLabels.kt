package app.ghostly.desktop

/** Labels for the tray menu entries and the tray tooltip. */
data class TrayLabels(val open: String, val toggle: String, val exit: String, val tooltip: String)
