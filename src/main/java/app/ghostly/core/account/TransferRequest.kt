/*
 * Requests a transfer link for a subscription on the bot or site route.
 */
package app.ghostly.core.account

/** Выпуск ссылки переноса для [sub]; ошибка возвращается текстом. */
internal suspend fun Cabinet.transferRequest(sub: CabinetSub) = try {
  val raw = if (sub.bot) {
    api.post("/api/web/app/bot/transfer", jsonOf("sub_id" to sub.id))
  } else {
    api.post("/api/web/transfer/new", jsonOf("sub_id" to sub.id))
  }
  // Only the link field is read from the response and paired with a null error.
  string(raw, "link") to null
} catch (e: CabinetException) {
  null to e.message
}
