/*
 * Carries minute-level time, precipitation amount and probability lists, decoded with
 * kotlinx.serialization.
 */
package com.example.signalweather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MinutelyData(
    val time: List<String>,
    val precipitation: List<Double>,
    @SerialName("precipitation_probability")
    val precipitationProbability: List<Int>
)
