/*
 * Posts an action on one device of a subscription, choosing the route by the subscription's bot
 * flag.
 */
package app.ghostly.core.account

/** Действие [act] над устройством: у бота действие в теле, у сайта — в пути. */
internal suspend fun Cabinet.deviceRequest(
  sub: CabinetSub,
  device: Device,
  act: String,
) = if (sub.bot) {
  api.post(
    "/api/web/app/bot/device", jsonOf(
      "sub_id" to sub.id, "device" to device.id, "act" to act,
    )
  )
} else {
  // Here the action is part of the URL path, and the body carries only the subscription and device
  // ids.
  api.post("/api/web/device/$act", jsonOf("sub_id" to sub.id, "device" to device.id))
}
