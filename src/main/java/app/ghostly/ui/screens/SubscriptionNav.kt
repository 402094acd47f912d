package app.ghostly.ui.screens

/** Навигация по подпискам: открыть подписку по id и добавить новую. */
class SubscriptionNav(
    val open: (String) -> Unit,
    val add: () -> Unit,
)
