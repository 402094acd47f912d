/*
 * Computes a reason string on the IO dispatcher and publishes it as Compose state.
 */
package app.ghostly.ui.screens

import androidx.compose.runtime.ProduceStateScope
import app.ghostly.core.vpn.KillSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Получает строку причины от [KillSwitch] на IO-диспетчере и кладёт её в состояние.
 */
internal suspend fun ProduceStateScope<String>.produceReason(ks: KillSwitch) {
    // The result is assigned only after the IO block returns.
    value = withContext(Dispatchers.IO, reasonBlock(ks))
}
