/*
 * Sends account-cabinet actions to the backend and turns the replies into result objects for the
 * UI. These actions are buying traffic and devices, managing a subscription's devices, freezing,
 * hiding, and quoting and checking out plans. Most of them go through the shared act helper with a
 * busy key, a subscription id and a ready success message. freeze and checkout instead set the
 * busy key themselves and clear it in finally. Subscriptions flagged bot go to bot endpoints, and
 * the rest go to web or panel endpoints. The haptic callback reports the success or error of a
 * call.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.tr
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * freeze, quote and checkout run their work in scope with async and then await it, so the caller
 * suspends until the reply is handled.
 */
class Cabinet internal constructor(
    private val store: TokenStore,
    private val scope: CoroutineScope,
    internal val haptic: (Haptic) -> Unit,
) {
    /** Ключ идущей сейчас мутации — кнопка с ним `loading`, остальные замолкают. */
    private val _busy = MutableStateFlow<String?>(null)

    /**
     * Купить ГБ в пул подписки (`/api/web/gb` или путь бота).
     */
    suspend fun buyGb(sub: CabinetSub, pool: String, gb: Int): Outcome = act(
        key = "gb", subId = sub.id,
        done = tr("Готово: +{0} ГБ", gb),
        call = {
            api.post(
                botPath(sub, "gb", "/api/web/gb"),
                jsonOf("sub_id" to sub.id, "pool" to pool, "gb" to gb),
            )
        },
    )

    /**
     * Докупить устройства к подписке (`/api/web/devices` или путь бота).
     */
    suspend fun buyDevices(sub: CabinetSub, count: Int): Outcome = act(
        key = "devices", subId = sub.id,
        done = tr("Готово: можно подключить ещё {0}", count),
        call = {
            api.post(
                botPath(sub, "devices", "/api/web/devices"),
                jsonOf("sub_id" to sub.id, "count" to count),
            )
        },
    )

    /** Отключить, запретить или снова разрешить устройство подписки. */
    suspend fun device(sub: CabinetSub, device: Device, act: String): Outcome {
        // Any act other than "remove" or "ban" gets the "allowed again" message, which matches the
        // PUT branch below.
        val done = when (act) {
            "remove" -> tr("Устройство отключено")
            "ban" -> tr("Устройство запрещено")
            else -> tr("Устройство снова разрешено")
        }
        // The key carries the device id, so each device has its own busy key instead of one key
        // shared by all devices.
        return act(
            key = "device:${device.id}",
            subId = sub.id,
            done = done,
            call = {
                when {
                    // For bot subscriptions the act string is passed through unchanged and the
                    // device is identified by email.
                    sub.bot -> api.post(
                        "/api/web/app/bot/device",
                        jsonOf("sub_id" to sub.id, "email" to device.email, "act" to act),
                    )

                    // A non-bot removal is a deactivation by email, not a call to the hwid
                    // endpoint.
                    act == "remove" -> api.post(
                        "/api/web/device/deactivate",
                        jsonOf("sub_id" to sub.id, "email" to device.email),
                    )

                    else -> {
                        // "ban" maps to DELETE, and every other act that is not "remove" maps to
                        // PUT.
                        val method = if (act == "ban") "DELETE" else "PUT"
                        api.authed(
                            "/api/panel/api/hwid/devices",
                            method,
                            jsonOf("uuid" to effectiveHwid, "hwid" to device.hwid),
                        )
                    }
                }
            },
        )
    }

    /**
     * Заморозить или разморозить подписку.
     */
    suspend fun freeze(subId: String, op: String): FreezeResult = scope.async {
        // The finally block clears this key even when an exception that is not a CabinetException
        // escapes.
        _busy.value = "freeze"
        try {
            // Only "unfreeze" selects the unfreeze path, so "freeze" and any other op post to the
            // freeze path.
            val path = when (op) {
                "unfreeze" -> "/api/web/sub/unfreeze"
                else -> "/api/web/sub/freeze"
            }
            val j = api.post(path, jsonOf("sub_id" to subId))
            // For "freeze" and "unfreeze" the remaining time comes from frozen_left_sec, and any
            // other op reads days_left. A missing field gives 0.
            val left =
                j[if (op == "unfreeze") "frozen_left_sec" else if (op == "freeze") "frozen_left_sec" else "days_left"].asInt(0)
            haptic(Haptic.SUCCESS)
            // If the reply has bot set to true, the message says the request went to the bot.
            // Otherwise it is okMsg(op), or empty when that is null.
            FreezeResult(
                subId = subId, kind = op, state = "ok", left = left,
                message = if (j["bot"].asBool()) tr("Запрос передан боту") else okMsg(op).orEmpty(),
            )
        } catch (e: CabinetException) {
            // Only CabinetException becomes an "err" result carrying its body. Other exceptions
            // propagate out of await.
            haptic(Haptic.ERROR)
            FreezeResult(
                subId = subId, kind = op, state = "err", message = e.message,
                raw = e.body,
            )
        } finally {
            _busy.value = null
        }
    }.await()

    /** Скрывает подписку из кабинета. */
    suspend fun hide(sub: CabinetSub): Outcome = act(
        key = "hide", subId = null,
        done = tr("Подписка убрана из кабинета"),
        call = { api.post("/api/web/sub/hide", jsonOf("sub_id" to sub.id)) },
    )

    // ── Магазин тарифов ────────────────────────────────────────────────────

    /**
     * Котировка плана: `Pair(quote, rawJson)`.
     */
    suspend fun quote(plan: Plan, promo: String, sub: CabinetSub?): Pair<Quote, String> =
        scope.async {
        // The promo is trimmed and upper-cased, so " spring10 " is sent as "SPRING10". A blank
        // promo is sent as null.
        val code = promo.trim().uppercase()
        // A null sub or a non-bot sub goes to the web endpoint, where sub_id may be null.
        val j = if (sub != null && sub.bot) {
            api.post(
                "/api/web/app/bot/quote",
                jsonOf("plan_id" to plan.id, "sub_id" to sub.id, "promo" to code.ifEmpty { null }),
            )
        } else {
            api.post(
                "/api/web/quote",
                jsonOf(
                    "plan_id" to plan.id,
                    "sub_id" to sub?.id,
                    "promo" to code.ifEmpty { null },
                ),
            )
        }
        // A missing currency falls back to "RUB". quote neither sets the busy key nor catches API
        // errors.
        val q = Quote(
            state = j.str("state"),
            feeRub = j.num("fee_rub"),
            priceRub = j.num("price_rub"),
            currency = j.str("currency").ifEmpty { "RUB" },
            discountRub = j.num("discount_rub"),
            promoOk = j.getBool("promo_ok"),
            promoReject = j.str("promo_reject"),
            promoHint = j.str("promo_hint"),
            balanceUsedRub = j.num("balance_used_rub"),
            payableRub = j.num("payable_rub"),
            periodDays = j.num("period_days"),
        )
        // The reply is returned twice, parsed into Quote and as its raw JSON text.
        q to j.toString()
    }.await()

    /**
     * Оформить покупку плана. Ошибка API = `Outcome(false, message, code, body)`.
     */
    suspend fun checkout(plan: Plan, sub: CabinetSub?, promo: String, useBalance: Boolean): Outcome {
        return scope.async {
            // This uses the same busy pattern as freeze: the key is set before the request and
            // cleared in finally.
            _busy.value = "checkout"
            try {
                val code = promo.trim().uppercase()
                val j = if (sub != null && sub.bot) {
                    api.post(
                        "/api/web/app/bot/checkout",
                        jsonOf(
                            "plan_id" to plan.id, "sub_id" to sub.id,
                            "promo" to code.ifEmpty { null },
                            "use_balance" to useBalance,
                        ),
                    )
                } else {
                    // Only the web checkout sends kind "plan". The bot checkout sends no kind.
                    api.post(
                        "/api/web/checkout",
                        jsonOf(
                            "kind" to "plan", "plan_id" to plan.id,
                            "sub_id" to sub?.id,
                            "promo" to code.ifEmpty { null },
                            "use_balance" to useBalance,
                        ),
                    )
                }
                // A null sub counts as non-bot when the reply is handled.
                afterCheckout(j, sub?.bot ?: false, plan.title, sub?.id)
            } catch (e: CabinetException) {
                haptic(Haptic.ERROR)
                // An API error becomes a failed Outcome carrying the exception's message, code and
                // raw body.
                Outcome(false, e.message, e.code, e.body)
            } finally {
                _busy.value = null
            }
        }.await()
    }

}
