/*
 * There are two outcomes of a freeze request: Done carries the new state and a message, and
 * Refused carries a message and an optional site address.
 */
package app.ghostly.core.account

sealed interface FreezeResult {
    /** [message] — готовый текст для показа. */
    data class Done(val state: FreezeState, val message: String) : FreezeResult

    /**
     * Отказ заморозки. [cabinetUrl] — адрес на сайте, куда увести человека, когда отказ решается
     * там; иначе пуст.
     */
    data class Refused(val message: String, val cabinetUrl: String?) : FreezeResult
}
