/*
 * One published version of a protocol's documents: the files to download and the set meta it
 * belongs to. The index gives the publication level as a number, which PubLevelJsonAdapter turns
 * into PubLevel.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonClass
import com.squareup.moshi.ToJson

@JsonClass(generateAdapter = true)
class DocumentSet(
    internal val id: Int,
    internal val setMetaId: Int,
    internal val name: String,
    internal val version: String,
    internal val files: List<BaseFile> = listOf(),
    internal val pubLevel: PubLevel = PubLevel.Release
) {
    enum class PubLevel {
        Development,
        Beta,
        Release
    }

    class PubLevelJsonAdapter {
        @FromJson
        fun fromJson(level: Int): PubLevel = PubLevel.values()[level]

        @ToJson
        fun toJson(level: PubLevel): Int = level.ordinal
    }

    fun getId(): Int = id

    fun getSetMetaId(): Int = setMetaId

    fun getName(): String = name

    // The protocol id that messages and error reports carry.
    fun getIdentifier(): Int = setMetaId

    fun getVersion(): String = version

    fun getFiles(): List<BaseFile> = files
}
