/*
 * Two Compose banners that turn controller state into cards with an action button. UpdateBanner
 * reads the updater's offer and step flows. It stays visible while an offer exists and picks its
 * subtitle, close icon and buttons from the current step. SpeedFixBanner asks the platform's TCP
 * tuning once whether speed is capped. It shows while capped and not dismissed in settings, runs
 * the fix in a coroutine and tracks progress in a local integer state. Both share the same card
 * styling: a surface fill, a tinted gradient and a matching outline.
 */
package app.ghostly.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.ghostly.core.GhostlyController
import app.ghostly.core.update.UpdateStep
import app.ghostly.i18n.tr
import app.ghostly.ui.Format
import app.ghostly.ui.theme.Ghost

import kotlinx.coroutines.launch

/**
 * Баннер обновления — показывается, когда updater предлагает новую версию.
 *
 * Состояния берутся из `UpdateStep` (Idle/Downloading/Verifying/Installing/Failed),
 * так что тот же компонент показывает и прогресс скачки.
 *
 * `compact=true` — без крупной иконки и с меньшими отступами.
 */
@Composable
fun UpdateBanner(
    controller: GhostlyController,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val c = Ghost.colors
    // The two flows are collected separately, so a change to either the offer or the step
    // recomposes the banner.
    val offerState by controller.updater.offer.collectAsState()
    val stepState by controller.updater.step.collectAsState()

    AnimatedVisibility(
        visible = offerState != null,
        modifier = modifier,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        // AnimatedVisibility keeps the content composed while the exit animation runs, and by then
        // offerState is already null. The early return leaves the card empty during the shrink
        // instead of dereferencing a missing offer.
        val offer = offerState ?: return@AnimatedVisibility
        val step = stepState
        // Keyed by offer.version, so a newer offer starts with the notes collapsed even if the
        // previous one was left expanded.
        var notesExpanded by remember(offer.version) { mutableStateOf(false) }
        // Busy covers the three in-flight steps. While busy, the close icon and the install button
        // are hidden. Only Downloading adds its own progress bar and cancel button.
        val busy = step is UpdateStep.Downloading ||
            step is UpdateStep.Verifying ||
            step is UpdateStep.Installing

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(if (compact) Radius.tile else Radius.card))
                .background(c.surface2)
                .background(Brush.verticalGradient(listOf(c.accent.copy(alpha = 0.10f), Color.Transparent)))
                .border(
                    1.dp,
                    c.accent.copy(alpha = 0.35f),
                    RoundedCornerShape(if (compact) Radius.tile else Radius.card),
                )
                .padding(if (compact) 12.dp else 14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!compact) {
                    Box(
                        modifier = Modifier.size(34.dp).clip(CircleShape).background(c.accent.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.SystemUpdate, null, Modifier.size(19.dp), tint = c.accent)
                    }
                    Spacer(Modifier.width(12.dp))
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        tr("Вышло обновление"),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // Downloading and Failed are matched with is because they carry data.
                    // Verifying, Installing and Idle are matched as single objects. For example,
                    // progress 0.423 becomes (42.3).toInt() = 42 as the percentage argument,
                    // truncated rather than rounded.
                    val sub = when (step) {
                        is UpdateStep.Downloading -> tr("Загружаю {0}%", (step.progress * 100).toInt())
                        UpdateStep.Verifying -> tr("Проверяю контрольную сумму…")
                        UpdateStep.Installing -> tr("Запускаю установку…")
                        is UpdateStep.Failed -> step.message
                        // When the size is 0 or less, both the separator and the formatted size
                        // are left out, leaving only the version text.
                        UpdateStep.Idle -> tr("Версия {0}", offer.version) +
                            if (offer.size > 0L) " · " + Format.bytes(offer.size) else ""
                    }
                    Text(
                        sub,
                        color = if (step is UpdateStep.Failed) c.bad else c.ink3,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Hidden while busy, so an offer cannot be dismissed from this banner in the
                // middle of a download, verification or install.
                if (!busy) {
                    Icon(
                        Icons.Rounded.Close,
                        tr("Скрыть"),
                        Modifier.size(30.dp).clip(CircleShape).hoverSound()
                            .clickable { controller.dismissUpdate() }.padding(6.dp),
                        c.ink3,
                    )
                }
            }

            // Changelog раскрывается по нажатию «Что нового».
            if (offer.notes.isNotEmpty()) {
                Text(
                    tr("Что нового"),
                    modifier = Modifier.clickable { notesExpanded = !notesExpanded }
                        .padding(vertical = 8.dp),
                    color = c.accent,
                    style = MaterialTheme.typography.labelLarge,
                )
                if (notesExpanded) {
                    Text(
                        offer.notes.joinToString("\n\n") { "• $it" },
                        color = c.ink2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Прогресс скачки и отмена.
            if (step is UpdateStep.Downloading) {
                Spacer(Modifier.height(10.dp))
                // The bar takes the same raw fraction that the subtitle shows as a percentage, so
                // the two stay in step.
                GlowBar(step.progress, c.accent)
                SoftButton(
                    tr("Отменить"),
                    onClick = { controller.updater.pauseDownload() },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else if (!busy) {
                Spacer(Modifier.height(10.dp))
                // Reached only for Idle and Failed. The label switches to the retry text after a
                // failure, but the click runs the same sequence in both cases.
                AccentButton(
                    if (step is UpdateStep.Failed) tr("Попробовать ещё раз") else tr("Обновить"),
                    onClick = {
                        controller.haptic()
                        // Сбросить шаг updater перед установкой.
                        controller.updater.reset()
                        controller.installUpdate()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.SystemUpdate,
                )
            }
        }
    }
}

/**
 * Баннер «Windows режет скорость» — показывается, когда `tuning.capped()` вернул true
 * и подсказку не скрыли (`tcpTipDismissed`). Кнопка «Ускорить» запускает исправление
 * в фоне и показывает результат.
 */
@Composable
fun SpeedFixBanner(controller: GhostlyController, modifier: Modifier = Modifier) {
    val c = Ghost.colors
    // Platforms without tcpTuning render nothing at all. This return happens before any state is
    // remembered or the probe is launched.
    val tuning = controller.platform.tcpTuning ?: return
    val settings by controller.settings.collectAsState()
    // Starts false, so the banner stays hidden until the asynchronous probe below reports a cap.
    var capped by remember { mutableStateOf(false) }
    // This is remembered in memory only. Leaving composition resets it to 0, unlike the dismissal,
    // which is written to settings.
    val fixState = remember { mutableStateOf(0) } // 0 idle / 1 working / 2 done / 3 failed
    var state by fixState
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the probe runs once each time the banner enters composition. Any exception
    // from capped() counts as not capped, which keeps the banner hidden.
    LaunchedEffect(Unit) { capped = runCatching { tuning.capped() }.getOrDefault(false) }

    AnimatedVisibility(
        visible = capped && !settings.tcpTipDismissed,
        modifier = modifier,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radius.card))
                .background(c.surface2)
                .background(Brush.verticalGradient(listOf(c.warn.copy(alpha = 0.10f), Color.Transparent)))
                .border(1.dp, c.warn.copy(alpha = 0.35f), RoundedCornerShape(Radius.card))
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(34.dp).clip(CircleShape).background(c.warn.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Speed, null, Modifier.size(19.dp), tint = c.warn)
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // Only the done state changes the title. Idle, working and failed keep the
                    // warning headline.
                    Text(
                        if (state == 2) tr("Готово — скорость больше не ограничена")
                        else tr("Windows режет скорость"),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // Idle (0) and working (1) share the default explanation. Only done (2) and
                    // failed (3) replace it.
                    val sub = when (state) {
                        2 -> tr("Переподключитесь, чтобы новые соединения шли на полной скорости")
                        3 -> tr("Не получилось — нужно разрешить изменение в окне Windows")
                        else -> tr("Отключена автонастройка TCP: каждое соединение ограничено примерно 8 Мбит/с, с VPN и без него")
                    }
                    Text(sub, color = if (state == 3) c.bad else c.ink3, style = MaterialTheme.typography.bodySmall)
                }
                Icon(
                    Icons.Rounded.Close, tr("Скрыть"),
                    Modifier.size(30.dp).clip(CircleShape).hoverSound()
                        .clickable { controller.updateSettings { it.copy(tcpTipDismissed = true) } }
                        .padding(6.dp),
                    c.ink3,
                )
            }
            // After success the button is removed for good in this composition. After failure it
            // stays, so the user can try again.
            if (state != 2) {
                Spacer(Modifier.height(10.dp))
                AccentButton(
                    if (state == 1) tr("Исправляю…") else tr("Ускорить"),
                    onClick = {
                        if (state != 1) {
                            controller.haptic()
                            // State is set to working before the coroutine starts, so the label
                            // switches to the progress text on this same click.
                            state = 1
                            scope.launch {
                                // The coroutine runs in the composable's scope. A fix that reports
                                // success maps to done (2); a refusal or an exception maps to
                                // failed (3).
                                runSpeedFix(tuning, fixState)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.Speed,
                )
            }
        }
    }
}
