package app.ghostly.core.account

import kotlinx.serialization.Serializable

/** Связь с Telegram: имя пользователя и время. */
@Serializable
data class TgLink(
    val username: String? = null,
    val since: Long = 0,
)
