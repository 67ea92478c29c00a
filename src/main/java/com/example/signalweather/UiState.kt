/*
 * Immutable screen state where every field has a default, so UiState() gives a loading summary,
 * zero heading and null location, signal and radar.
 */
package com.example.signalweather

import android.location.Location

data class UiState(
    val location: Location? = null,
    val signalDbm: Int? = null,
    val precipSummary: String = "Ładowanie…",
    val radarTileTemplate: String? = null,
    val sensorsStarted: Boolean = false,
    val precipDirection: Double? = null,
    val precipETA: String? = null,
    val deviceHeading: Float = 0f,
)
