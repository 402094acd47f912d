/*
 * Compose bottom-sheet content for a subscription's cabinet: changing its server locations and
 * buying extra traffic gigabytes. Both sheets look up the subscription by id in the current
 * cabinet state and draw nothing if either is missing. They read the controller's busy flag so
 * that only one request runs at a time. Location choices are held in a MutableState list that the
 * picker edits and the sheet sends. The purchase sheet keeps the last outcome so that a money
 * error can offer a jump to the top-up sheet.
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
        else if (changed) tr("Применить") else tr("Выберите хотя бы один сервер")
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

// ── Докупка гигабайтов ──

/** Докупка трафика: выбор пула, количество гигабайтов и кнопка покупки. */
@Suppress("LongMethod")
@Composable
private fun GbSheet(
    controller: GhostlyController, subId: String, onOpen: (CabSheet) -> Unit, onClose: () -> Unit,
) {
    val state = cabState(controller) ?: return
    val sub = state.subs.firstOrNull { it.id == subId } ?: return
    val scope = rememberCoroutineScope()
    val busy by controller.cabinet.busy.collectAsState()
    // Only pools with top-up room left are offered; if every pool has topupLeft 0, the warning
    // below replaces the whole form.
    val pools = (sub.pools?.all() ?: emptyList()).filter { it.second.topupLeft > 0 }
    SheetHead(
        tr("Докупить трафик"),
        tr("Гигабайты добавятся к текущему периоду"),
        onClose,
    )
    if (pools.isEmpty()) {
        Note(
            tr("В этом периоде докупать больше нельзя: лимит докупки исчерпан. " +
                "Трафик обновится сам в начале нового периода"),
            Tone.WARN,
        )
        return
    }
    val poolId = remember { mutableStateOf(pools.first().first) }
    // If the remembered id is no longer among the pools, the first pool is used, so price and
    // limits always come from an existing pool.
    val pool = (pools.firstOrNull { it.first == poolId.value } ?: pools.first()).second
    // Keyed on the pool id, so switching pools resets the amount to min(5, topupLeft): a pool with
    // 3 GB left starts at 3, and one with 20 starts at 5.
    val gb = remember(poolId.value) { mutableIntStateOf(minOf(5, pool.topupLeft)) }
    val outcome = remember { mutableStateOf<Outcome?>(null) }
    if (pools.size > 1) {
        Segmented(
            options = pools.map { it.first to it.second.title },
            selected = poolId.value,
            onSelect = { poolId.value = it; outcome.value = null },
        )
        Spacer(Modifier.height(14.dp))
    }
    Text(
        tr("{0} за 1 ГБ · можно ещё {1} ГБ", pool.price.rub(), pool.topupLeft),
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(12.dp))
    Stepper(
        value = gb.intValue,
        min = 1,
        max = pool.topupLeft,
        onChange = { gb.intValue = it; outcome.value = null },
    )
    // Price per gigabyte times amount, e.g. 5 GB at 90 gives 450, which is shown as the spend and
    // subtracted in the balance line.
    val cost = gb.intValue * pool.price
    BalanceLine(state, cost)
    Spacer(Modifier.height(16.dp))
    val label = if (busy == "gb") tr("Покупаю…") else tr("Купить за {0}", cost.rub())
    AccentButton(
        text = label,
        onClick = {
            scope.launch {
                val o = controller.cabBuyGb(sub, poolId.value, gb.intValue)
                outcome.value = o
                // The outcome is stored before closing, so a failed purchase leaves its error
                // visible under the button.
                if (o.ok) onClose()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = busy == null,
    )
    OutcomeNote(outcome.value, onClick = { onOpen(CabSheet.Topup) })
}

// ── Общие куски шторок ──

/** Список серверов для выбора: из кэша, при необходимости — с подгрузкой. */
@Suppress("LongMethod")
@Composable
private fun LocationsPicker(
    controller: GhostlyController, subId: String, selected: MutableState<List<String>>,
) {
    // The cache is read once per composition entry; when it holds no list, a load keyed on subId
    // is started and a spinner or an error is shown instead of the options.
    val options = remember { controller.cabinet.cached(CabResource.LOCATIONS) as? List<Location> }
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
