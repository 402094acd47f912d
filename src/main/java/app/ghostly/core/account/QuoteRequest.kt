/*
 * Prices a plan with a promo code on either route, and returns the quote or the error text in a
 * pair.
 */
package app.ghostly.core.account

/**
 * Расчёт цены плана с промокодом: бот и сайт идут разными путями.
 * Ошибка возвращается текстом вторым элементом пары.
 */
internal suspend fun Cabinet.quoteRequest(
  sub: CabinetSub?,
  plan: Plan,
  promo: String,
): Pair<Quote?, String?> = try {
  // A null sub takes the site route, because only an explicit true bot flag selects the bot path.
  val raw = if (sub?.bot == true) {
    api.post(
      "/api/web/app/bot/quote", jsonOf(
        "plan_id" to plan.id, "sub_id" to sub.id, "promo" to promo.trim(),
      ), true
    )
  } else {
    // The site calls the field code, not promo.
    api.post("/api/web/promo", jsonOf("plan_id" to plan.id, "code" to promo.trim()), true)
  }
  api.decode(Quote.serializer(), raw) to null
} catch (e: CabinetException) {
  null to e.message
}
