/*
 * Robolectric tests run MainActivity and the two repositories against one MockWebServer. serve
 * installs a path dispatcher and swaps OkHttpProvider.client for one aimed at that server.
 * forecastJson builds forecast bodies whose times are offsets from now. Activity tests call
 * launch, which grants the permission and feeds a fixed GPS fix, and then until waits for the
 * background fetches. Repository tests call the repositories directly under runBlocking.
 */
package com.example.signalweather

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.drawable.BitmapDrawable
import android.hardware.*
import android.location.*
import android.os.Looper
import android.telephony.*
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Instant

// Rain (mm) at seconds from now, in GMT minutes, at 80%; the hours' winds are 90°, 180°, 270°…
fun forecastJson(slots15: Map<Long, Double>, hours: Map<Long, Double>): String {
    // Times are now plus each key in UTC, cut to minutes as YYYY-MM-DDTHH:MM; Kotlin's list
    // printing yields the JSON arrays.
    fun series(s: Map<Long, Double>) = """"time":${s.keys.map { "\"${Instant.now().plusSeconds(it).toString().take(16)}\"" }},""" +
        """"precipitation":${s.values},"precipitation_probability":${s.map { 80 }}"""
    return """{"minutely_15":{${series(slots15)}},"hourly":{${series(hours)},"wind_direction_10m":${List(hours.size) { 90 * it + 90 }}}}"""
}

// Serves both services and the tiles; OkHttpProvider.client sends every request here.
fun MockWebServer.serve(forecast: String, maps: String) {
    dispatcher = object : Dispatcher() {
        // Any path other than the two service endpoints is treated as a tile and gets a short text
        // body.
        override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
            when (request.requestUrl!!.encodedPath) {
                "/v1/forecast" -> forecast
                "/public/weather-maps.json" -> maps
                else -> "tile"
            })
    }
    // Keeps the path and query but swaps scheme, host and port, so the repositories' real URLs
    // land here; the global client stays replaced after the test.
    OkHttpProvider.client = OkHttpClient.Builder().addInterceptor {
        it.proceed(it.request().newBuilder().url(it.request().url.newBuilder().scheme("http").host(hostName).port(port).build()).build())
    }.build()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val server = MockWebServer()

    private fun launch(): MainActivity {
        // Granted before building, so onCreate starts the listeners itself, and the simulated fix
        // then reaches onLocationChanged.
        shadowOf(getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        return buildActivity(MainActivity::class.java).setup().get().also {
            shadowOf(it.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply { latitude = 52.2297; longitude = 21.0122 })
        }
    }

    private fun nowcast(slots15: Map<Long, Double>, hours: Map<Long, Double>) =
        runBlocking { server.serve(forecastJson(slots15, hours), ""); WeatherRepository.fetchNowcast(52.2, 21.0) }

    private fun template(past: String) = runBlocking { server.serve("", """{"radar":{"past":$past}}"""); RadarRepository.latestTileTemplate() }

    private val MainActivity.tile get() = (radar.drawable as BitmapDrawable?)?.bitmap

    // Lets the IO work finish and its results reach the main thread.
    private fun until(done: () -> Boolean) {
        // Polls up to 500 times, 20 ms apart, about 10 s in all; the final assert fails the test
        // on timeout.
        repeat(500) { if (!done()) Thread.sleep(20).also { shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(done())
    }

    @Test
    fun startsAndAsksForTheLocation() {
        val activity = buildActivity(MainActivity::class.java).setup().get()
        assertEquals("SignalWeather", activity.title)
        // The first render shows UiState's initial summary before any fetch.
        assertTrue("Opady: Ładowanie…" in activity.info.text)
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        activity.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        assertTrue(activity.getString(R.string.permission_rationale) in activity.info.text)
    }

    @Test
    fun showsLocationNowcastRadarSignalAndTheArrowAgainstTheHeading() {
        // These are the seconds past the current hour; subtracting them pins the series to fixed
        // minutes of the hour.
        val hour = System.currentTimeMillis() / 1000 % 3600
        // Rain at :30, 1800 s from the winds 180° and 270°; the first hour's wind is 90°.
        server.serve(forecastJson(mapOf(9000 - hour to 0.5), (1..3).associate { it * 3600 - hour to 0.0 }),
            """{"radar":{"past":[{"time":200}],"nowcast":[{"time":300},{"time":400}]}}""")
        val sensors = shadowOf(getApplication().getSystemService(SensorManager::class.java))
        // Added before launch so startListeners finds a rotation-vector sensor.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also(sensors::addSensor)
        val activity = launch()
        // The LTE dBm reading is the second constructor argument, −95.
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setSignalStrength(
            SignalStrengthBuilder.newBuilder().setCellSignalStrengths(listOf(CellSignalStrengthLte(-60, -95, -10, 5, 10, 1))).build())
        // A turn of -90° about the vertical axis: the phone points east.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, 0f, -0.7071068f, 0.7071068f)).build())
        until { activity.tile != null && "słaby" in activity.info.text }
        assertTrue(Regex("Lokalizacja: 52.2297, 21.0122\nSygnał: -95 dBm\nOpady: słaby opad, 80% pewności\nZa: [12]h.*").matches(activity.info.text))
        assertEquals(180f - 90f, activity.arrow.rotation, 0.01f)
        // The tile path carries zoom 7, x 71 and y 42 as worked in loadTile, plus frame 300 from
        // the nowcast list; the forecast request must ask for GMT times.
        assertTrue(List(server.requestCount) { server.takeRequest().path }.toString().let { "/v2/radar/300/256/7/71/42/2/1_1.png" in it && "timezone=GMT" in it })
    }

    @Test
    fun failedFetchesShowAMessageAndNoTile() {
        // A lone brace is malformed JSON for both services, so the nowcast falls back to its
        // message and the null template leaves no tile.
        server.serve("{", "{")
        val activity = launch()
        until { "Nie udało się pobrać prognozy" in activity.info.text }
        assertNull(activity.tile)
    }

    @Test
    fun hourlyFallbackAndNoRain() {
        // With a dry 15-minute slot, the expected direction is the 80-hour entry's wind of 180°,
        // not the past entry's 90°.
        assertEquals(PrecipitationNowcast("silny opad, 80% pewności", 180.0, ">3 dni"), nowcast(mapOf(600L to 0.0), mapOf(-1800L to 9.0, 80 * 3600L to 6.0)))
        // 0.05 mm in a slot with dry hours counts as no rain, with no direction.
        assertEquals(PrecipitationNowcast("Brak opadów w prognozie (3 dni)", null, ">72h"), nowcast(mapOf(900L to 0.05), mapOf(3600L to 0.0)))
    }

    @Test
    fun radarFallsBackToTheLastPastFrame() {
        // With no nowcast key, the latest past frame, 200, fills the template; an empty past list
        // gives null.
        assertEquals("https://tilecache.rainviewer.com/v2/radar/200/256/{z}/{x}/{y}/2/1_1.png", template("""[{"time":100},{"time":200}]"""))
        assertNull(template("[]"))
    }
}
