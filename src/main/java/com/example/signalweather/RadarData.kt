/*
 * Groups past and nowcast radar frames; a missing key decodes to an empty list.
 */
package com.example.signalweather

import kotlinx.serialization.Serializable

@Serializable
data class RadarData(
    val past: List<RadarFrame> = emptyList(),
    val nowcast: List<RadarFrame> = emptyList()
)
