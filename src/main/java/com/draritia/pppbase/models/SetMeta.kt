/*
 * A protocol entry of the server index: its name, whether it needs an account, its public level,
 * whether it is retired, and the password hashes that guard its restricted data.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class SetMeta(
    internal val id: Int,
    internal val name: String,
    internal val requiresAccount: Boolean = false,
    internal val publicLevel: String? = null,
    internal var publicLevelName: String? = null,
    internal var retired: Boolean = false,
    internal val restrictions: Restrictions = Restrictions()
) {
    /**
     * Hex hashes of the restricted password: SHA-256, and MD5 as older indexes gave it. Null
     * where the protocol has none.
     */
    @JsonClass(generateAdapter = true)
    class Restrictions(
        internal val passwordHash: String? = null,
        internal val legacyPasswordHash: String? = null
    ) {
        fun getPasswordHash(): String? = passwordHash

        fun getLegacyPasswordHash(): String? = legacyPasswordHash
    }

    fun getId(): Int = id

    fun getName(): String = name

    fun requiresAccount(): Boolean = requiresAccount

    fun getPublicLevel(): String? = publicLevel

    fun getPublicLevelName(): String? = publicLevelName

    fun setPublicLevelName(name: String?) {
        publicLevelName = name
    }

    fun isRetired(): Boolean = retired

    fun setRetired(retired: Boolean) {
        this.retired = retired
    }

    fun getRestrictions(): Restrictions = restrictions
}
