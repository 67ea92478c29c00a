/*
 * Serializable radar frame whose time value becomes part of the radar tile URL path.
 */
package com.example.signalweather

import kotlinx.serialization.Serializable

@Serializable data class RadarFrame(val time: Long)
