/*
 * Shows location, cell signal, a precipitation nowcast and a radar tile, with an arrow turned
 * toward the precipitation's direction relative to where the phone faces. Every input (GPS fix,
 * signal callback, rotation sensor, permission answer, finished fetch) goes through show, which
 * swaps in a copied UiState and redraws the text and arrow from it. Listeners start only once
 * location permission is held. Each fix then starts two main-scope coroutines that fetch on IO
 * threads, and onDestroy cancels them.
 */
package com.example.signalweather

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.BitmapFactory
import android.hardware.*
import android.location.*
import android.os.Bundle
import android.telephony.*
import android.widget.*
import kotlinx.coroutines.*
import okhttp3.Request
import kotlin.math.*

private const val RADAR_ZOOM = 7

class MainActivity : Activity(), LocationListener, SensorEventListener {
    /**
     * Coroutines resume on the main thread, so they can touch views directly.
     */
    private val scope = MainScope()
    /**
     * Only show assigns this, and every caller copies the current value, so updating one field
     * keeps the others.
     */
    private var state = UiState()
    internal lateinit var info: TextView
    internal lateinit var arrow: TextView
    internal lateinit var radar: ImageView

    private val signalCallback = object : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener {
        override fun onSignalStrengthsChanged(signalStrength: SignalStrength) =
            show(state.copy(signalDbm = signalStrength.cellSignalStrengths.firstOrNull()?.dbm))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        info = TextView(this)
        arrow = TextView(this).apply { text = "↑"; textSize = 48f }
        radar = ImageView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(info)
            addView(arrow)
            addView(radar)
        })
        show(state)
        if (checkSelfPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) startListeners()
        else requestPermissions(arrayOf(ACCESS_FINE_LOCATION), 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The request code is not checked; an empty result, as from a cancelled dialog, counts as
        // denied.
        if (grantResults.firstOrNull() == PERMISSION_GRANTED) startListeners()
        else show(state.copy(precipSummary = getString(R.string.permission_rationale)))
    }

    private fun startListeners() {
        // Keeps the listeners from registering twice; GPS fixes then arrive at least 10 s and 50 m
        // apart.
        if (state.sensorsStarted) return
        show(state.copy(sensorsStarted = true))
        (getSystemService(LOCATION_SERVICE) as LocationManager).requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 50f, this)
        (getSystemService(TELEPHONY_SERVICE) as TelephonyManager).registerTelephonyCallback(mainExecutor, signalCallback)
        val sensors = getSystemService(SENSOR_SERVICE) as SensorManager
        // Without a rotation-vector sensor the heading keeps its initial value.
        sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onLocationChanged(location: Location) {
        show(state.copy(location = location))
        scope.launch {
            val nowcast = io { WeatherRepository.fetchNowcast(location.latitude, location.longitude) }
                ?: PrecipitationNowcast("Nie udało się pobrać prognozy", null, null)
            // state is read when the fetch ends, so the radar coroutine's update is not
            // overwritten.
            show(state.copy(precipSummary = nowcast.summary, precipDirection = nowcast.direction, precipETA = nowcast.eta))
        }
        scope.launch {
            val template = io { RadarRepository.latestTileTemplate() }
            show(state.copy(radarTileTemplate = template))
            // A null template or a failed download gives a null bitmap, which clears the previous
            // tile.
            radar.setImageBitmap(template?.let { io { loadTile(it, location) } })
        }
    }

    // Off the main thread; a failure gives null.
    private suspend fun <T> io(work: suspend () -> T) = withContext(Dispatchers.IO) { runCatching { work() }.getOrNull() }

    // The tile of the template that holds the location: Web Mercator x/y at a fixed zoom.
    private fun loadTile(template: String, location: Location) = (1 shl RADAR_ZOOM).let { n ->
        val x = ((location.longitude + 180) / 360 * n).toInt()
        // With n = 128 at 52.2297, 21.0122: x = 201.0122 / 360 × 128 ≈ 71.47, giving 71; y = (1 −
        // asinh(tan 52.23°) / π) / 2 × 128 ≈ (1 − 1.0733 / 3.1416) / 2 × 128 ≈ 42.13, giving 42.
        val y = ((1 - asinh(tan(Math.toRadians(location.latitude))) / PI) / 2 * n).toInt()
        val url = template.replace("{z}", "$RADAR_ZOOM").replace("{x}", "$x").replace("{y}", "$y")
        // This is a blocking call, so it runs inside io; use closes the response, and a missing
        // body or undecodable bytes give null.
        OkHttpProvider.client.newCall(Request.Builder().url(url).build()).execute().use { it.body?.byteStream()?.let(BitmapFactory::decodeStream) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Element 0 of the orientation is the azimuth in radians, from −π to π.
        val rotation = FloatArray(9).also { SensorManager.getRotationMatrixFromVector(it, event.values) }
        val azimuth = SensorManager.getOrientation(rotation, FloatArray(3))[0]
        show(state.copy(deviceHeading = Math.toDegrees(azimuth.toDouble()).toFloat()))
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    private fun show(newState: UiState) {
        state = newState
        info.text = "Lokalizacja: ${state.location?.let { "${it.latitude}, ${it.longitude}" } ?: "—"}\n" +
            "Sygnał: ${state.signalDbm?.let { "$it dBm" } ?: "—"}\nOpady: ${state.precipSummary}\nZa: ${state.precipETA ?: "—"}"
        // View rotation is clockwise, so precipitation from 180° with the phone facing 90° turns
        // the arrow 90°; with no direction, 0° is used.
        arrow.rotation = ((state.precipDirection ?: 0.0) - state.deviceHeading).toFloat()
    }

    override fun onDestroy() {
        // Cancelled before the views go away.
        scope.cancel()
        super.onDestroy()
    }
}
