package com.example.signalweather

import kotlinx.serialization.Serializable

// RADAR DATA
@Serializable
data class RadarData(
    val past: List<RadarFrame> = emptyList(),
    val nowcast: List<RadarFrame> = emptyList()
)
