/*
 * Pairs a text summary with a direction and an eta, either of which may be null.
 */
package com.example.signalweather

data class PrecipitationNowcast(val summary: String, val direction: Double?, val eta: String?)
