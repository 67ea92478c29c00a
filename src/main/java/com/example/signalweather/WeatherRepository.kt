/*
 * Fetches a three-day precipitation forecast for one coordinate and reduces it to a single nowcast
 * made of a label, a wind direction and an ETA string. fetchNowcast first scans the 15-minute
 * series for the first future slot with at least 0.1 of precipitation. If none is found, it scans
 * the hourly series instead, and if that also finds nothing it reports no precipitation. Forecast
 * times are requested in GMT and parsed as UTC seconds, so they compare directly with the current
 * Unix time.
 */
package com.example.signalweather

import okhttp3.Request
import java.util.Calendar
import java.util.TimeZone

object WeatherRepository {
    private const val ENDPOINT = "https://api.open-meteo.com/v1/forecast"

    suspend fun fetchNowcast(lat: Double, lon: Double): PrecipitationNowcast {
        // Pobieramy dane co 15 minut (minutely15) i godzinowe (hourly) dla pełnej prognozy
        val url = "$ENDPOINT?latitude=$lat&longitude=$lon&minutely_15=precipitation,precipitation_probability&hourly=precipitation,precipitation_probability,wind_direction_10m&forecast_days=3&timezone=GMT"

        val request = Request.Builder().url(url).build()
        val response = OkHttpProvider.client.newCall(request).execute()

        return response.use {
            // An empty body yields a "no data" nowcast with null wind and ETA instead of failing
            // the decode.
            val body = it.body?.string() ?: return@use PrecipitationNowcast("Brak danych", null, null)
            val forecast = OkHttpProvider.json.decodeFromString(ForecastResponse.serializer(), body)
            // Unix seconds, the same unit that parseIsoToUnix returns.
            val now = System.currentTimeMillis() / 1000

            // --- LOGIKA ETA (15 minut) ---
            val times15 = forecast.minutely15?.time ?: emptyList()
            val precip15 = forecast.minutely15?.precipitation ?: emptyList()
            val prob15 = forecast.minutely15?.precipitationProbability ?: emptyList()

            // Slots are checked in order and the first match returns, so only the earliest
            // precipitation is reported. A slot stamped exactly now is skipped because the test is
            // strictly greater. With 2.3 the label is "umiarkowany".
            for (i in times15.indices) {
                val ts = parseIsoToUnix(times15[i])
                if (ts > now && precip15[i] >= 0.1) {
                    val diffMins = ((ts - now) / 60).toInt()
                    val intensity = when {
                        precip15[i] < 1.0 -> "słaby"
                        precip15[i] < 5.0 -> "umiarkowany"
                        else -> "silny"
                    }
                    // A missing probability is shown as 0%.
                    val prob = prob15.getOrNull(i) ?: 0
                    val wind = getWindDirectionAt(forecast.hourly, ts)
                    return@use PrecipitationNowcast("$intensity opad, $prob% pewności", wind, formatETA(diffMins))
                }
            }

            // --- FALLBACK: JEŚLI TO DALEJ (GODZINY) ---
            val timesH = forecast.hourly.time
            val precipH = forecast.hourly.precipitation
            val probH = forecast.hourly.precipitationProbability

            for (i in timesH.indices) {
                val ts = parseIsoToUnix(timesH[i])
                if (ts > now && precipH[i] >= 0.1) {
                    // Whole hours plus leftover minutes give the total minutes. For example, ts -
                    // now = 9000 s gives 120 + 30 = 150, and formatETA turns that into "2h 30min".
                    val diffMins = ((ts - now) / 3600).toInt() * 60
                    val extraMins = ((ts - now) % 3600 / 60).toInt()
                    val intensity = when {
                        precipH[i] < 1.0 -> "słaby"
                        precipH[i] < 5.0 -> "umiarkowany"
                        else -> "silny"
                    }
                    val prob = probH.getOrNull(i) ?: 0
                    val wind = getWindDirectionAt(forecast.hourly, ts)

                    // Jeśli opady są za więcej niż 3 dni (72h), wyświetl limit
                    val eta = if (diffMins + extraMins >= 72 * 60) ">3 dni" else formatETA(diffMins + extraMins)

                    return@use PrecipitationNowcast("$intensity opad, $prob% pewności", wind, eta)
                }
            }

            // Reached only when neither series has a future slot at or above 0.1.
            return@use PrecipitationNowcast("Brak opadów w prognozie (3 dni)", null, ">72h")
        }
    }

    /**
     * Returns the first hourly direction stamped within 1800 s of the target. Failing that it
     * returns the first direction in the series, or null if the series is empty.
     */
    private fun getWindDirectionAt(hourly: HourlyData, targetTime: Long): Double? {
        for (i in hourly.time.indices) {
            val t = parseIsoToUnix(hourly.time[i])
            if (kotlin.math.abs(t - targetTime) <= 1800) { // Szukaj w oknie 30 minut
                return hourly.windDirection10m.getOrNull(i)?.toDouble()
            }
        }
        return hourly.windDirection10m.firstOrNull()?.toDouble()
    }

    /**
     * Branch order matters here. 45 gives "45min", 180 gives "3h" and 420 gives "7h", because m ==
     * 0 is tested before h > 5. 370 gives ">5h".
     */
    private fun formatETA(totalMinutes: Int): String {
        val h = totalMinutes / 60
        val m = totalMinutes % 60
        return when {
            h == 0 -> "${m}min"
            m == 0 -> "${h}h"
            h > 5 -> ">5h"
            else -> "${h}h ${m}min"
        }
    }

    /**
     * Expects "YYYY-MM-DDTHH:MM" and ignores seconds. Malformed input returns 0, which never
     * exceeds now, so the forecast loops skip that slot.
     */
    private fun parseIsoToUnix(iso: String): Long {
        return try {
            val parts = iso.split("T")
            val dateParts = parts[0].split("-")
            val timeParts = parts[1].split(":")
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // The month is reduced by one because Calendar months start at zero.
            cal.set(dateParts[0].toInt(), dateParts[1].toInt() - 1, dateParts[2].toInt(), timeParts[0].toInt(), timeParts[1].toInt(), 0)
            cal.timeInMillis / 1000
        } catch (e: Exception) {
            0L
        }
    }
}
