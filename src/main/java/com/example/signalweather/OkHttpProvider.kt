/*
 * Shares one replaceable HTTP client and a JSON parser that tolerates unknown keys.
 */
package com.example.signalweather

import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

object OkHttpProvider {
    // A var: a run or a test may hand in its own client.
    var client = OkHttpClient()

    val json = Json { ignoreUnknownKeys = true }
}
