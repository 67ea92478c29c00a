/*
 * Hourly series from the forecast JSON, where entries at the same index belong together;
 * snake_case keys map to camelCase fields.
 */
package com.example.signalweather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HourlyData(
    val time: List<String>,
    val precipitation: List<Double>,
    @SerialName("precipitation_probability")
    val precipitationProbability: List<Int>,
    // Whole degrees
    @SerialName("wind_direction_10m")
    val windDirection10m: List<Int>
)
