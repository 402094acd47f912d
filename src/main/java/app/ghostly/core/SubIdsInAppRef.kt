/*
 * Function object returning controller.subIdsInApp() each time it is invoked.
 */
package app.ghostly.core

internal class SubIdsInAppRef(private val controller: GhostlyController) : () -> Set<String> {
    override fun invoke() = controller.subIdsInApp()
}
