/*
 * Sorts region map entries ascending by their regions' sort order; the map keys play no part.
 */
package com.draritia.pppbase

import com.draritia.pppbase.models.Region

import java.util.Comparator

class RegionOrderComparator: Comparator<Map.Entry<Int, Region>> {
    override fun compare(r1: Map.Entry<Int, Region>, r2: Map.Entry<Int, Region>): Int {
        return compareValues(r1.value.getSortOrder(), r2.value.getSortOrder())
    }
}
