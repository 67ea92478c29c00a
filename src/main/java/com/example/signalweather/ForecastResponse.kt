/*
 * Top-level forecast JSON: the 15-minute series is optional and parses as null when absent; the
 * hourly series is required.
 */
package com.example.signalweather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ForecastResponse(
    @SerialName("minutely_15")
    val minutely15: MinutelyData? = null,
    val hourly: HourlyData
)
