/*
 * Kept out of the build: Parts of another design cut from the traffic slice: LocationsSheet and
 * LocationsPicker (no locations sheet or endpoint exists: Location, CabResource, cabSetLocations,
 * cabResource), its own BalanceLine/OutcomeNote (MoneyError) and helpers nothing calls
 * (CabinetDevice, multiOrNull). GbSheet is in src/.../CabinetSheets.kt.
 */
package app.ghostly.ui.screens.cabinet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.core.GhostlyController
import app.ghostly.core.account.CabinetState
import app.ghostly.core.account.Outcome
import app.ghostly.i18n.tr
import app.ghostly.ui.components.AccentButton
import app.ghostly.ui.components.Note
import app.ghostly.ui.components.Segmented
import app.ghostly.ui.components.Stepper
import app.ghostly.ui.components.Tone
import app.ghostly.ui.components.rub
import kotlinx.coroutines.launch

/** Поменять серверы: сам выбор локаций и кнопка «Применить». */
@Composable
private fun LocationsSheet(controller: GhostlyController, subId: String, onClose: () -> Unit) {
    val state = cabState(controller) ?: return
    val sub = state.subs.firstOrNull { it.id == subId } ?: return
    val scope = rememberCoroutineScope()
    val busy by controller.cabinet.busy.collectAsState()
    // The current ids are keyed on sub, so when a refreshed subscription arrives both the baseline
    // and the editable selection reset to it.
    val cur = remember(sub) { sub.locations.orEmpty().ids() }
    val selected = remember(sub) { mutableStateOf(cur) }
    // The check ignores order: picking [b, a] when the sub has [a, b] counts as unchanged and
    // keeps the button disabled.
    val changed = selected.value.sorted() != cur.sorted()
    SheetHead(
        tr("Поменять серверы"),
        tr("Локации нельзя сменить насовсем: временно можно убрать, потом вернуть"),
        onClose,
    )
    LocationsPicker(controller, subId, selected)
    Spacer(Modifier.height(14.dp))
    val label = if (busy == "locs") tr("Обновляю…")
        else if (selected.value.isNotEmpty()) tr("Применить") else tr("Выберите хотя бы один сервер")
    AccentButton(
        text = label,
        onClick = {
            scope.launch {
                // Duplicates are dropped before sending, and the sheet closes only on success; on
                // failure it stays open with the selection intact.
                val o = controller.cabSetLocations(subId, selected.value.distinct())
                if (o.ok) onClose()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = busy == null && selected.value.isNotEmpty() && changed,
    )
}

// ── Общие куски шторок ──

/** Список серверов для выбора: из кэша, при необходимости — с подгрузкой. */
@Suppress("LongMethod")
@Composable
private fun LocationsPicker(
    controller: GhostlyController, subId: String, selected: MutableState<List<String>>,
) {
    // The cache is read at each composition, so the list shows once the load keyed on subId has
    // filled it; until then a spinner or an error is shown instead of the options.
    val options = controller.cabinet.cached(CabResource.LOCATIONS) as? List<Location>
    if (options == null) {
        LaunchedEffect(subId) {
            controller.cabResource(CabResource.LOCATIONS, subId, force = false)
        }
        val shown = controller.cabinet.shown.collectAsState().value
        if (shown == null) AccentSpinner()
        else ErrorNote(tr("Не удалось загрузить список серверов"))
        return
    }
    Segmented(
        options = listOf("ru" to tr("Россия"), "foreign" to tr("Остальной мир")),
        selected = if (selected.value.any { it in foreignLocations }) "foreign" else "ru",
        onSelect = { country ->
            val pool = options.filter { l ->
                when (country) {
                    "ru" -> l.key in ruLocations
                    "foreign" -> l.key in foreignLocations
                    else -> l.key !in ruLocations && l.key !in foreignLocations
                }
            }
            val have = pool.map { it.key }.toSet()
            val keep = selected.value.filter { it in have }.distinct()
            selected.value = keep.ifEmpty { pool.firstOrNull()?.key?.let(::listOf).orEmpty() }
        },
    )
    Spacer(Modifier.height(12.dp))
    options.forEach { loc ->
        LocationRow(
            location = loc,
            on = loc.key in selected.value,
            onClick = {
                selected.value = if (loc.key in selected.value) {
                    // Tapping a selected row removes it, and adding goes through distinct, so one
                    // key never appears twice.
                    selected.value - loc.key
                } else {
                    (selected.value + loc.key).distinct()
                }
            },
        )
    }
}

@Composable
private fun BalanceLine(state: CabinetState, cost: Int) {
    Spacer(Modifier.height(12.dp))
    // The remainder is plain balance minus cost; with 300 on the account and a cost of 450 it
    // reads -150.
    Text(
        tr("На счёте {0} · останется {1}", state.balance.rub(), (state.balance - cost).rub()),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun OutcomeNote(outcome: Outcome?, onClick: () -> Unit) {
    // Nothing is drawn unless the outcome carries an error.
    outcome?.error?.let {
        Spacer(Modifier.height(12.dp))
        MoneyError(it, onClick)
    }
}

private fun Outcome.isOk(): Boolean = err == null

/**
 * Devices sorted by last activity time, oldest first, with unknown times last; the label of the
 * first with a known time is returned, or null when the list is empty or no device has one.
 */
private fun List<CabinetDevice>.oldestDevice(): String? =
    sortedWith(compareBy(nullsLast()) { it.activeAt })
        .firstOrNull { it.activeAt != null }?.label

private fun List<String>.activeDevicesRemaining(): Int {
    // The current time is in seconds, to match the lease values compared below.
    val now = System.currentTimeMillis() / 1000
    return count { raw ->
        val lease = raw.multiOrNull(2)?.toLongOrNull()
        // Entries count as active when their lease at index 2 is missing, unparsable, zero, or
        // later than now: with now at 1000, a lease of 900 is not counted, but 0 or 1200 are.
        lease == null || lease == 0L || lease > now
    }
}
