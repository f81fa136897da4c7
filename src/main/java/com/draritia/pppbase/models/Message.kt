/*
 * An app message of the server index, shown by DataManager.showAppMessages while its date and
 * version bounds allow.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Message(
    internal val date: String,
    internal val text: String,
    internal val active: Boolean = true,
    internal val minVersion: Int? = null,
    internal val maxVersion: Int? = null,
    internal val setMetaId: Int? = null
) {
    fun getDate(): String = date

    fun getText(): String = text

    fun isActive(): Boolean = active

    fun getMinVersion(): Int? = minVersion

    fun getMaxVersion(): Int? = maxVersion

    fun getSetMetaId(): Int? = setMetaId
}
