/*
 * A region of the server index. Regions are replaced whole by DataManager.updateFromNewIndex and
 * listed in sortOrder through RegionOrderComparator.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Region(
    internal val id: Int,
    internal val shortName: String,
    internal val longName: String,
    internal val sortOrder: Int
) {
    fun getId(): Int = id

    fun getShortName(): String = shortName

    fun getSortOrder(): Int = sortOrder
}
