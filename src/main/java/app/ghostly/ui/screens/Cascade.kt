package app.ghostly.ui.screens

/**
 * Последовательный счётчик: каждый вызов `next()` возвращает следующий индекс, начиная с 0.
 */
internal class Cascade { private var i = 0; fun next() = i++ }
