package app.ghostly.core

/**
 * Признак подключения для проверки «та же страна»: два сервера считаются совместимыми только
 * при совпадении ВСЕХ полей ниже.
 */
internal data class ConnectionKind(
    val protocol: String,
    val network: String,
    val security: String,
    val flow: String,
    val whitelist: Boolean,
    val reserve: Boolean,
)
