package ru.renvetia.data

/* ── regions ──────────────────────────────────────────────────── */

data class RegionCount(val region: String, val count: Int)
