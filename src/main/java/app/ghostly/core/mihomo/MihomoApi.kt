// TEMP placeholder (drop at merge): the backends helper provides the real MihomoApi.
package app.ghostly.core.mihomo

import kotlinx.coroutines.flow.Flow

class MihomoApi(val port: Int, val secret: String) {
    fun traffic(): Flow<Pair<Long, Long>> = TODO("backends helper")
    suspend fun delay(name: String, url: String, timeoutMs: Int = 5000): Long = TODO("backends helper")
    suspend fun select(group: String, name: String): Boolean = TODO("backends helper")
    suspend fun groups(): List<ProxyGroupInfo> = TODO("backends helper")
    suspend fun version(): String? = TODO("backends helper")
}

data class ProxyGroupInfo(val name: String, val type: String, val now: String?, val all: List<String>)
