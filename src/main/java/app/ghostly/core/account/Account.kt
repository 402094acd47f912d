/*
 * Account record for kotlinx.serialization; every field has a default, so missing keys still
 * decode.
 */
package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized name backup_left maps to backupLeft.
 */
@Serializable
data class Account(
    val id: String = "",
    val login: String? = null,
    val guest: Boolean = false,
    val totp: Boolean = false,
    val created: Long = 0,
    @SerialName("backup_left") val backupLeft: Int = 0,
    val tg: TgLink? = null,
)
