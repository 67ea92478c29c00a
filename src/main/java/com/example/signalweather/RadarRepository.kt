package com.example.signalweather

import okhttp3.Request

object RadarRepository {
    private const val ENDPOINT = "https://api.rainviewer.com/public/weather-maps.json"

    suspend fun latestTileTemplate(): String? {
        val req = Request.Builder().url(ENDPOINT).build()
        // execute() blocks and nothing here switches threads, so call this off the main thread.
        val resp = OkHttpProvider.client.newCall(req).execute()
        resp.use {
            val body = it.body?.string() ?: return null
            // Malformed JSON throws; null is returned only for a missing body or no frames.
            val parsed = OkHttpProvider.json.decodeFromString<RainViewerResponse>(body)
            // Prefer the first nowcast frame, fall back to the latest past frame
            val frame = parsed.radar.nowcast.firstOrNull() ?: parsed.radar.past.lastOrNull() ?: return null
            // RainViewer radar tile URL template
            return "https://tilecache.rainviewer.com/v2/radar/${frame.time}/256/{z}/{x}/{y}/2/1_1.png"
        }
    }
}
