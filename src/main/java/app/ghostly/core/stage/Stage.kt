/*
 * Holds the default setup flow that sources needing no setup share.
 */
package app.ghostly.core.stage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal val NoSetup: StateFlow<String?> = MutableStateFlow(null)
