/*
 * Paging window for list and search calls: skip items, then take count.
 */
package com.bravebex.remote.external

data class PagerData(
        val skip: Int,
        val count: Int
)
