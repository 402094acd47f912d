/*
 * keeps a Telegram wait's countdown state matched to the clock, one update per second.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.runtime.MutableLongState

import app.ghostly.core.account.Cabinet
import app.ghostly.core.account.TelegramWait

// counts the Telegram login's remaining seconds down once a second until it reaches zero
internal suspend fun runCountdown(w: TelegramWait, left: MutableLongState) {
    while (left.longValue > 0) {
        kotlinx.coroutines.delay(1000)
        // worked out from elapsed ms rather than decremented: ttl 60 with 5500 ms elapsed gives
        // 55; the clamp at 0 ends the loop.
        left.longValue = (w.login.ttl - (Cabinet.now() - w.startedAt) / 1000).coerceAtLeast(0)
    }
}
