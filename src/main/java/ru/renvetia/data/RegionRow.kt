/*
 * Serializable single-region value; region defaults to empty, so decoding still succeeds when that
 * key is absent.
 */
package ru.renvetia.data

import kotlinx.serialization.Serializable

@Serializable
data class RegionRow(val region: String = "")
