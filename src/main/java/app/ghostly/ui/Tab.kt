/*
 * Defines four tabs, each exposing a Russian label passed through tr.
 */
package app.ghostly.ui

import app.ghostly.i18n.tr

enum class Tab {
    HOME, SERVERS, ACCOUNT, SETTINGS;
    /** Заголовок вкладки. */
    val title: String get() = when (this) {
        HOME -> tr("Главная")
        SERVERS -> tr("Серверы")
        ACCOUNT -> tr("Аккаунт")
        SETTINGS -> tr("Настройки")
    }
}
