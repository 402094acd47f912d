/*
 * Binds a group and one member into a no-argument callback that forwards the group's name and the
 * member to onSelect.
 */
package app.ghostly.ui.screens

import app.ghostly.core.mihomo.ProxyGroupInfo

/** Выбор участника группы: передаёт имя группы и [member] в [onSelect]. */
internal class ProxyGroupSelect(
    val onSelect: (String, String) -> Unit,
    val group: ProxyGroupInfo,
    private val member: String,
) : () -> Unit {
    override fun invoke() = onSelect(group.name, member)
}
