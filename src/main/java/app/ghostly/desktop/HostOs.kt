package app.ghostly.desktop

/** Хост-операционная система. */
internal enum class HostOs { WINDOWS, MACOS, LINUX }
