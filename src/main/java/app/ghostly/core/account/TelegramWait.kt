package app.ghostly.core.account

/** Ожидание Telegram-логина. */
data class TelegramWait(val login: TgLogin, val startedAt: Long = Cabinet.now())
