package app.ghostly.ui.screens

import androidx.compose.runtime.Stable
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server
import app.ghostly.core.vpn.Traffic
import app.ghostly.core.vpn.VpnState
import app.ghostly.ui.components.OrbState

/**
 * Снимок состояния главного экрана.
 */
@Stable
class HomeModel(
    val state: VpnState,
    val orb: OrbState,
    val traffic: Traffic,
    val server: Server?,
    val profile: Profile?,
    val ping: Long?,
    val pinging: Boolean,
    val now: Long,
    val down: SnapshotStateList<Float>,
    val up: SnapshotStateList<Float>,
    val mihomoGroups: Int,
)
