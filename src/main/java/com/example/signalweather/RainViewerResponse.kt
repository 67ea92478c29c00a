/*
 * Top-level shape of the decoded weather-maps JSON, holding only the radar section.
 */
package com.example.signalweather

import kotlinx.serialization.Serializable

@Serializable data class RainViewerResponse(val radar: RadarData)
