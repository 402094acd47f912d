package app.ghostly.core.vpn

/**
 * Optional hook for applying a TCP-settings fix.
 */
interface TcpTuning {
    /** Apply the fix. Returns true on success. */
    suspend fun fix(): Boolean

    /** True when the fix is currently needed. */
    suspend fun capped(): Boolean
}
