package app.ghostly.core.account

import kotlinx.serialization.Serializable

/**
 * Ответ кабинета на запросы заморозки.
 *
 * [freeze] может быть пуст, [message] — текст от сервера для показа; по умолчанию пустой.
 */
@Serializable
data class FreezeAnswer(
    val ok: Boolean = false,
    val freeze: FreezeState? = null,
    val message: String = "",
)
