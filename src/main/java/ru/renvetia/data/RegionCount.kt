/*
 * Pairs a region name with an integer count, without serialization support.
 */
package ru.renvetia.data

data class RegionCount(val region: String, val count: Int)
