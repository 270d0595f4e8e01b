/*
 * Keeps a home-screen weather preview current. On creation it restores a cached forecast, then
 * registers for frame, activity-result and preference callbacks. Each frame calls refreshIfStale,
 * which rebuilds the preview from the held WeatherData every 15 minutes and starts a fetch once
 * nextFetchTime has passed. A successful fetch writes the raw JSON to the cache, parses it and
 * pushes a new preview to the presenter. The location lives in shared preferences as latitude,
 * longitude and name, taken either from the device after permission and settings checks or from a
 * typed place found by the Geocoder.
 */
package dralalio.launcher.weather

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.text.format.DateUtils
import androidx.annotation.DrawableRes
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.dialog.ConfigurableDialogItem
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.LocationUtils
import dralalio.launcher.util.NetworkUtils
import dralalio.launcher.util.PermissionResult
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ThreadChecks
import dralalio.launcher.util.WebLinkOpener
import dralalio.launcher.util.getBestLocality
import dralalio.launcher.util.logError
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import app.launcher.AtAGlancePresenter
import app.launcher.ErrorReporter
import app.launcher.HomeActionDispatcher
import app.launcher.PromptKind
import com.afollestad.materialdialogs.MaterialDialog
import app.launcher.ScaledDrawable
import common.textInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.roundToInt
import dralalio.launcher.dialog.DimmedDismissDialog
import dralalio.launcher.util.reportError

/**
 * Registers its listeners only inside the coroutine started in init, so callbacks begin after the
 * cache load; destroy removes the same three registrations.
 */
class WeatherProvider(private val updater: AtAGlancePresenter, val launcher: LauncherCore) : HomeActionDispatcher.FrameListener, HomeActionDispatcher.ActivityListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Coordinates the last fetch used. A longitude preference change is compared against it, so
     * saving the coordinates just fetched for does not clear the cache.
     */
    private var storedLocation: Coordinates? = null
    private var weatherData: WeatherData? = null
    private val context = launcher.context
    /**
     * Wall-clock time after which refreshIfStale may start a fetch. At 0 the first check fetches
     * at once; only a successful fetch pushes it two hours ahead.
     */
    private var nextFetchTime = 0L
    /**
     * Time after which the preview is rebuilt from weatherData for the current time, so it can
     * change between fetches.
     */
    private var nextWeatherRefresh = 0L
    /**
     * Preview shown outside demo mode; null when there is no weather data.
     */
    private var fallbackPreview: WeatherPreview? = null
    /**
     * The running fetch coroutine. refreshIfStale starts no new fetch while it is active, and
     * refreshWeather cancels it before launching another.
     */
    private var locationJob: Job? = null
    /**
     * Counts resumes; in demo mode it selects which sample preview is shown, cycling through the
     * list.
     */
    private var refreshCount: Int = 0

    init {
        launcher.launch {
            // On an emulator the cache is skipped, so weatherData stays null, nextFetchTime
            // becomes 0 and the first check fetches.
            if (!DeviceState.isEmulator) {
                val weatherData = withContext(Dispatchers.IO) { loadCachedWeather() }

                if (weatherData != null) {
                    setWeatherData(weatherData)
                }
            }

            // Reads the field set by setWeatherData. With restored data fetched at time T the next
            // fetch waits until T plus two hours; with none it is 0 and the call below fetches
            // immediately.
            nextFetchTime = weatherData?.fetchedAt?.plus(2 * DateUtils.HOUR_IN_MILLIS) ?: 0
            launcher.eventBus.apply {
                addFrameListener(this@WeatherProvider)
                addActivityListener(this@WeatherProvider)
            }
            launcher.preferences.registerOnSharedPreferenceChangeListener(this@WeatherProvider)

            refreshIfStale(System.currentTimeMillis())
        }
    }

    /**
     * Cancels any running fetch and removes the registrations made in init.
     */
    fun destroy() {
        locationJob?.cancel()
        enterLocation()

        launcher.eventBus.removeFrameListener(this)
        launcher.eventBus.removeActivityListener(this)
        launcher.preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Null clears the preview; otherwise a preview is built for the current time. Either way
     * setFallbackPreview restarts the 15-minute rebuild timer.
     */
    fun setWeatherData(weatherData: WeatherData?) {
        this.weatherData = weatherData
        setFallbackPreview(weatherData?.preview(System.currentTimeMillis()))
    }

    /**
     * Also moves nextWeatherRefresh 15 minutes ahead, so a preview set by a fresh fetch is not
     * rebuilt on the next frame.
     */
    private fun setFallbackPreview(preview: WeatherPreview?) {
        fallbackPreview = preview
        nextWeatherRefresh = System.currentTimeMillis() + 15 * DateUtils.MINUTE_IN_MILLIS
        updater.refreshWidgets()
        // refreshWidgets publishes only when a widget comes or goes; the new preview is published here.
        updater.publishInfo()
    }

    /**
     * Checks two separate deadlines. Example: with nextWeatherRefresh at 1,000,000 and now at
     * 1,000,001, the deadline becomes 1,900,001 (15 minutes is 900,000 ms) and the preview is
     * rebuilt; the fetch then depends only on nextFetchTime and the job state.
     */
    private fun refreshIfStale(now: Long) {
        if (now > nextWeatherRefresh) {
            nextWeatherRefresh = now + 15 * DateUtils.MINUTE_IN_MILLIS
            setFallbackPreview(weatherData?.preview(now))
        }

        // Fetches only after the next fetch time has passed and no fetch is already running.
        if (now > nextFetchTime && locationJob?.isActive != true) {
            refreshWeather()
        }
    }

    /**
     * A value of -1 in either coordinate means no location; clearStoredLocation writes exactly
     * that pair.
     */
    private fun loadSavedLocation(): Coordinates? {
        val settings = launcher.preferences
        val lat = settings.getFloat(WEATHER_LOCATION_LAT, -1f)
        val lng = settings.getFloat(WEATHER_LOCATION_LONG, -1f)
        return if (lat != -1f && lng != -1f) {
            Coordinates(lat, lng)
        } else {
            null
        }
    }

    /**
     * Runs every frame, so it costs two comparisons unless a deadline has passed.
     */
    override fun onFrame(frameTime: Long) {
        refreshIfStale(frameTime)
    }

    override fun onFrameEnd() {
    }

    /**
     * Handles the return from the settings resolution started in requestCurrentLocation. It
     * retries whatever the result code, but with prompting off, so a refusal cannot open another
     * prompt. Only this request code is claimed.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            REQUEST_CHECK_LOCATION -> {
                requestCurrentLocation(activity, false)
                return true
            }
        }

        return false
    }

    /**
     * Claims no permission result; location permission comes back through
     * permissionManager.requestPermission in chooseDynamicLocation.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        return false
    }

    /**
     * Re-reading the cache reparses it with the current unit setting, because parseWeather
     * converts on load. If the file is missing or older than CACHE_TIME, the current data stays.
     */
    private fun reloadCache() {
        launcher.launch {
            // Update display units.
            val weatherData = withContext(Dispatchers.IO) { loadCachedWeather() }

            if (weatherData != null) {
                setWeatherData(weatherData)
            }
        }
    }

    /**
     * Only the longitude key is watched, because saveLocation writes all three location keys in
     * one edit. When the saved pair differs from the last fetched one, the cache is cleared, a
     * fetch is started and the entry prompt is shown.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            WEATHER_LOCATION_LONG -> {
                if (loadSavedLocation() != storedLocation) {
                    clearCache()
                    enterLocation()
                }
            }
            USE_METRIC_UNITS -> {
                reloadCache()
            }
        }
    }

    fun hasSavedLocation() = loadSavedLocation() != null

    fun getWeatherData(): WeatherData? {
        return weatherData
    }

    fun getPreview(): WeatherPreview? {
        // Demo mode shows a rotating sample instead of real data.
        return if (!DeviceState.isDemoMode) fallbackPreview else samplePreview()
    }

    private fun samplePreview(): WeatherPreview {
        // Example: with ten samples and refreshCount 13, index 3 is used, partly-cloudy-night at 7
        // degrees Celsius.
        return samplePreviews(launcher.preferences).let { it[refreshCount % it.size] }
    }

    /**
     * Advances the demo sample and republishes even when the data did not change.
     */
    fun onResume() {
        refreshCount++

        updater.refreshWidgets()
        updater.publishInfo()
    }

    /**
     * Without privacy consent it only asks for consent and returns, so after accepting the user
     * must open the dialog again. A finishing activity gets no dialog.
     */
    fun showLocationDialog(activity: Activity) {
        if (!launcher.privacyConsent.isAccepted()) {
            launcher.dialogManager.show(ConfigurableDialogItem(launcher) {
                setMessage(R.string.weather_privacy_consent)
                setPositiveButton(R.string.button_accept) { _, _ -> launcher.privacyConsent.accept() }
                setDismissOnClick()
            })
            return
        }

        if (activity.isFinishing) {
            return
        }

        if (!Geocoder.isPresent()) {
            // Without a geocoder only the device location can be used.
            chooseDynamicLocation(activity)
            return
        }

        // Read before the dialog opens: a dismissal clears the location only if one existed at
        // that moment.
        val hasLocation = loadSavedLocation() != null

        launcher.dialogManager.show(locationChoiceDialog { automatic: Boolean? ->
            when (automatic) {
                true -> chooseDynamicLocation(activity)
                false -> showFixedLocationDialog(activity)
                null -> if (hasLocation) clearStoredLocation()
            }
        })
    }

    /** Asks how the location is set: true for automatic, false for a fixed place, null when dismissed. */
    private fun locationChoiceDialog(onChoice: (Boolean?) -> Unit): ConfigurableDialogItem {
        // Stays null unless a button set it before the sheet closed; that is how a dismissal is
        // told apart from a choice.
        var choice: Boolean? = null
        return ConfigurableDialogItem(launcher) {
            setTitle(R.string.pref_weather_location)
            setPositiveButton(R.string.weather_location_automatic) { _, _ -> choice = true }
            setNeutral(R.string.weather_location_fixed) { _, _ -> choice = false }
            setDismissOnClick()
            // Runs when the sheet closes, whichever way it was closed.
            onCancel = { onChoice(choice) }
        }
    }

    private fun chooseDynamicLocation(activity: Activity) {
        // Held weakly because the permission request suspends and may outlast the activity; if the
        // activity is gone when permission is granted, no location is requested.
        val activityRef = WeakReference(activity)

        launcher.launch {
            val result = launcher.permissionManager.requestPermission(ACCESS_FINE_LOCATION)
            // The automatic flag follows the result, so a denial turns automatic location off
            // before the branches below.
            setDynamicLocation(result == PermissionResult.GRANTED)

            when (result) {
                PermissionResult.GRANTED -> {
                    activityRef.get()?.apply {
                        requestCurrentLocation(this)
                    }
                }
                PermissionResult.DENIED_FOREVER -> {
                    launcher.permissionManager.showPermissionDeniedForeverDialog(launcher, ACCESS_FINE_LOCATION, R.string.dialog_permission_required_location_weather)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Checks location settings first. On success it gets one fix and saves it with a geocoded
     * name. On failure it clears the stored location and, for a resolvable failure, starts a
     * settings prompt whose result returns through onActivityResult, which passes false to avoid a
     * second prompt.
     */
    private fun requestCurrentLocation(activity: Activity, promptLocationSetting: Boolean = true) {
        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity)

        val request = LocationUtils.createRequest()
        val settingsClient = LocationServices.getSettingsClient(activity)
        val task = settingsClient.checkLocationSettings(
                LocationSettingsRequest.Builder().addLocationRequest(request).build()
        )
        task.addOnSuccessListener { _ ->
            launcher.launch {
                val location = LocationUtils.requestCurrentLocation(fusedLocationProviderClient, request)

                if (location != null) {
                    applyCurrentLocation(location)
                } else {
                    // Without a fix the saved location is left unchanged and the failure is only
                    // logged.
                    ErrorReporter.logNoLocation(context)
                }
            }
        }
        // This listener is tied to the activity. The success listener above is not, and its work
        // runs in launcher's scope.
        task.addOnFailureListener(activity) { exception ->
            clearStoredLocation()

            if (exception is ResolvableApiException) {
                if (promptLocationSetting) {
                    try {
                        exception.startResolutionForResult(activity, REQUEST_CHECK_LOCATION)
                    } catch (sendEx: IntentSender.SendIntentException) {
                        // Ignore the error.
                    }
                }
            } else {
                ErrorReporter.logNoLocation(context)
            }
        }
    }

    private suspend fun applyCurrentLocation(location: Location) {
        applyLocation(location.latitude, location.longitude)
    }

    /**
     * Geocoding blocks, so it runs on the IO dispatcher. The coordinates are saved even when no
     * name is found, with a null name.
     */
    private suspend fun applyLocation(lat: Double, lng: Double) {
        val name = withContext(Dispatchers.IO) {
            reverseGeocode(lat, lng)?.let { it.getBestLocality() }
        }

        setLocationFields(lat, lng, name)
    }

    /**
     * Asks the dialog helper for the location-entry prompt; a fetch with no saved location and a
     * cleared location both lead here.
     */
    private fun enterLocation() {
        launcher.dialogHelper.showLocationEntry(PromptKind.ENTER_LOCATION)
    }

    /**
     * noAutoDismiss keeps the dialog open while the typed text is searched. It closes only after
     * an address is found and saved; a failed search logs and leaves it open for another try.
     * Cancel returns to the choice dialog.
     */
    private fun showFixedLocationDialog(activity: Activity) {
        val prompt = MaterialDialog(activity).apply {
            title(R.string.weather_location_fixed)
            negativeButton(R.string.button_cancel) {
                showLocationDialog(activity)
            }
            textInput { text ->
                launcher.launch {
                    // Uses the first of at most three matches that have coordinates and a
                    // locality.
                    val address = withContext(Dispatchers.IO) { searchAddresses(text.toString()) }?.firstOrNull()

                    if (address != null) {
                        // A typed place turns automatic location off first, so calculateNewWeather
                        // will not replace it with the device location.
                        setDynamicLocation(false)
                        applyAddress(address)
                        dismiss()
                    } else {
                        ErrorReporter.logNoLocation(activity)
                    }
                }
            }
            noAutoDismiss()
            neutralButton(R.string.button_okay)
        }

        prompt.show()
    }

    /**
     * Offline it returns without touching nextFetchTime, so later frames keep retrying. With no
     * saved location it asks for one instead of fetching. Data is replaced only when the fetch
     * yields parsed weather; a failure keeps the old data.
     */
    private fun refreshWeather() {
        if (NetworkUtils.isDisconnected(launcher.connectivity)) {
            return
        }

        val savedLocation = loadSavedLocation()

        if (savedLocation == null) {
            enterLocation()
            return
        }

        locationJob?.cancel()
        locationJob = launcher.launch {
            val newWeather = calculateNewWeather(savedLocation)

            if (newWeather != null) {
                setWeatherData(newWeather)
            }
        }
    }

    /**
     * The file's modification time is used as the fetch time given to parseWeather. Example: a
     * file written 13 hours ago exceeds CACHE_TIME of 12 hours, so it is deleted and null is
     * returned.
     */
    private fun loadCachedWeather(): WeatherData? {
        val cacheFile = File(context.cacheDir, "weather")

        if (cacheFile.exists()) {
            val lastModified = cacheFile.lastModified()

            if (System.currentTimeMillis() > lastModified + CACHE_TIME) {
                cacheFile.delete()

                return null
            }

            try {
                return parseWeather(cacheFile.bufferedReader().use { it.readText() }, lastModified)
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }

        return null
    }

    /**
     * The shown data is cleared at once. The file is then deleted on the IO dispatcher, and a
     * fetch for the new location follows.
     */
    private fun clearCache() {
        setWeatherData(null)

        launcher.launch {
            withContext(Dispatchers.IO) {
                File(context.cacheDir, "weather").delete()
            }

            refreshWeather()
        }
    }

    /**
     * Decodes with launcher.dispatcher and converts units in place. Any decode or conversion
     * failure is logged and returns null, so bad JSON is handled like a missing forecast.
     */
    private fun parseWeather(json: String, fetchTime: Long): WeatherData? {
        return try {
            launcher.dispatcher.decodeFromString(WeatherData.serializer(), json).apply {
                convert(isMetric(launcher.preferences), fetchTime)
            }
        } catch (e: Exception) {
            e.logError()
            null
        }
    }

    /**
     * A null or 0 icon resource gives no icon. Legacy-provider icons are used as they are; others
     * are wrapped and scaled to 0.7.
     */
    data class WeatherPreview(
            val displayTemperature: CharSequence?,
            @DrawableRes private val iconRes: Int?,
            private val isFromLegacyProvider: Boolean = false
    ) {
        @SuppressLint("NewApi")
        fun getIcon(context: Context): Drawable? {
            return if (iconRes != null && iconRes != 0) {
                val drawable = context.getDrawable(iconRes)

                if (isFromLegacyProvider) {
                    drawable
                } else {
                    ScaledDrawable(drawable).apply {
                        attach(context)
                        setScale(0.7f)
                    }
                }
            } else {
                null
            }
        }
    }

    /**
     * Writes name, latitude and longitude in one edit; the longitude change is what
     * onSharedPreferenceChanged reacts to.
     */
    private fun saveLocation(lat: Float, lng: Float, name: String?) {
        launcher.preferences.apply {
            edit {
                putString(WEATHER_LOCATION_NAME, name)
                putFloat(WEATHER_LOCATION_LAT, lat)
                putFloat(WEATHER_LOCATION_LONG, lng)
            }
        }
    }

    /**
     * Writes the -1 pair that loadSavedLocation reads as no location, and a null name, which
     * statusText shows as the none summary.
     */
    fun clearStoredLocation() {
        saveLocation(-1f, -1f, null)
    }

    /**
     * A geocoder error returns null, which the caller treats the same as finding no match.
     */
    private fun searchAddresses(text: String): List<Address>? {
        return Geocoder(context, Locale.getDefault()).run {
            try {
                getFromLocationName(text, 3).filter {
                    it.hasLatitude() && it.hasLongitude() && !it.getBestLocality().isNullOrEmpty()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Returns null when no geocoder exists, the lookup throws or it finds nothing.
     */
    private fun reverseGeocode(lat: Double, lng: Double): Address? {
        ThreadChecks.check()

        return if (Geocoder.isPresent()) {
            Geocoder(context, Locale.getDefault()).run {
                try {
                    getFromLocation(lat, lng, 1)?.firstOrNull()
                } catch (e: Exception) {
                    null
                }
            }
        } else {
            null
        }
    }

    private fun applyAddress(address: Address) {
        setLocationFields(address.latitude, address.longitude, address.getBestLocality())
    }

    /**
     * Overwrites the one file that loadCachedWeather reads. A write failure is reported, and the
     * fetched data is still parsed and shown.
     */
    private fun writeCache(data: String) {
        val cacheDir = File(context.cacheDir, "weather")

        try {
            cacheDir.bufferedWriter().use {
                it.write(data)
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    data class Coordinates(val latitude: Float, val longitude: Float)

    /**
     * Builds a forecast URL from the saved coordinates, a unit code chosen by isMetric and the
     * device language. With no saved location it only logs.
     */
    fun openForecastPage() {
        val location = loadSavedLocation() ?: run {
            ErrorReporter.logNoLocation(context)
            return
        }

        val units = if (isMetric(launcher.preferences)) "ca12" else "us12"
        val locale = Locale.getDefault().language

        WebLinkOpener.openUrl(context, String.format("https://darksky.net/forecast/%s,%s/%s/%s", location.latitude, location.longitude, units, locale))
    }

    /**
     * Defaults to false, so a location never chosen as automatic is treated as fixed.
     */
    private val isDynamicLocation: Boolean get() = launcher.preferences.getBoolean(WEATHER_LOCATION_IS_DYNAMIC, false)

    private fun setDynamicLocation(enabled: Boolean) {
        launcher.preferences.apply {
            edit {
                putBoolean(WEATHER_LOCATION_IS_DYNAMIC, enabled)
            }
        }
    }

    /**
     * Narrows to Float, the type the preferences and Coordinates hold.
     */
    private fun setLocationFields(lat: Double, lng: Double, name: String?) {
        saveLocation(lat.toFloat(), lng.toFloat(), name)
    }

    /**
     * Suspends until privacy consent is accepted, so no location or network use happens before
     * that. In automatic mode the device fix replaces the saved coordinates only if it is at least
     * 100 km away. Example: a fix 40 km from the saved pair keeps the pair; one 150 km away is
     * used instead.
     */
    private suspend fun calculateNewWeather(location: Coordinates): WeatherData? {
        launcher.privacyConsent.awaitAccepted()

        val newLocation: Location? = if (isDynamicLocation) {
            getLocationIfTravelled(location)
        } else {
            null
        }

        var finalLocation = newLocation?.let {
            Coordinates(
                    it.latitude.toFloat(),
                    it.longitude.toFloat()
            )
        } ?: location

        val newWeather = withContext(Dispatchers.IO) {
            launcher.weatherApi.fetchForecast(finalLocation.latitude, finalLocation.longitude)?.let { result ->
                nextFetchTime = System.currentTimeMillis() + 2 * DateUtils.HOUR_IN_MILLIS

                writeCache(result)

                parseWeather(result, System.currentTimeMillis())
            }
        }

        // Set before the new location is saved below, so the preference change that saving
        // triggers matches it and does not clear the fresh cache.
        storedLocation = finalLocation

        // A moved-to location is saved, with its geocoded name, only when the fetch succeeded.
        if (newWeather != null && newLocation != null) {
            applyCurrentLocation(newLocation)
        }

        return newWeather
    }

    /**
     * Never prompts: without fine location permission it returns null. A last known fix is used if
     * it is at most 120 minutes old; otherwise a fresh fix is requested, and it is dropped if its
     * timestamp is also older than that.
     */
    private suspend fun requestCurrentLocationSilently(context: Context): Location? {
        ThreadChecks.ensure()

        if (!launcher.permissionManager.hasFineLocationPermission()) {
            return null
        }

        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

        val lastLocation = LocationUtils.getLastLocation(fusedLocationProviderClient)?.takeIf {
            it.time >= System.currentTimeMillis() - REQUEST_RECENT_TIME
        }

        if (lastLocation != null) {
            return lastLocation
        }

        return LocationUtils.requestCurrentLocation(fusedLocationProviderClient, LocationUtils.createRequest())?.takeIf {
            it.time >= System.currentTimeMillis() - REQUEST_RECENT_TIME
        }
    }

    private suspend fun getLocationIfTravelled(location: Coordinates): Location? {
        return requestCurrentLocationSilently(context)?.takeIf {
            val distance = FloatArray(1)
            // distanceBetween writes the distance in metres into distance[0].
            Location.distanceBetween(
                    location.latitude.toDouble(),
                    location.longitude.toDouble(),
                    it.latitude,
                    it.longitude,
                    distance
            )

            // Only a move of at least 100 km counts.
            distance[0] >= 100_000
        }
    }

    companion object {
        private const val WEATHER_LOCATION_IS_DYNAMIC = "dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC"
        private const val USE_METRIC_UNITS = "dralalio.launcher.key.USE_METRIC_UNITS"
        private const val WEATHER_LOCATION_NAME = "dralalio.launcher.key.WEATHER_LOCATION_NAME"
        private const val WEATHER_LOCATION_LAT = "dralalio.launcher.key.WEATHER_LOCATION_LAT"
        private const val WEATHER_LOCATION_LONG = "dralalio.launcher.key.WEATHER_LOCATION_LONG"

        private const val REQUEST_CHECK_LOCATION = 5403

        /**
         * Maximum age of a device fix accepted by requestCurrentLocationSilently.
         */
        private const val REQUEST_RECENT_TIME = 120 * DateUtils.MINUTE_IN_MILLIS
        /**
         * Maximum age of the cache file before loadCachedWeather deletes it.
         */
        private const val CACHE_TIME = 12 * DateUtils.HOUR_IN_MILLIS

        /**
         * Metric unless the device region code is one of the three listed.
         */
        private fun usesMetricDefault() = Locale.getDefault().country !in arrayOf("US", "LR", "MM")

        /**
         * Shows the saved place name, prefixed with the automatic label when automatic location is
         * on. With no saved name it returns the none summary, even if coordinates are stored.
         */
        fun statusText(launcher: LauncherCore): String {
            val context = launcher.context
            val name = launcher.preferences.getString(WEATHER_LOCATION_NAME, null)

            return if (name != null) {
                val isAutomatic = launcher.preferences.getBoolean(WEATHER_LOCATION_IS_DYNAMIC, false)

                if (isAutomatic) {
                    launcher.context.getString(R.string.concatenation_dot, context.getText(R.string.weather_location_automatic), name)
                } else {
                    name
                }
            } else {
                context.getString(R.string.pref_weather_location_summary_none)
            }
        }

        /**
         * Rounds to the nearest ten percent and hides values under 25, so the smallest shown value
         * is 30%. Example: 0.24 gives 2.4, rounds to 2, times 10 is 20, so null; 0.25 gives 2.5,
         * rounds to 3, so "30%".
         */
        fun precipitationText(probability: Float): String? {
            val rounded = (probability * 10).roundToInt() * 10
            return if (rounded < 25) {
                null
            } else {
                "$rounded%"
            }
        }

        /**
         * Unknown keys are logged and return -1 instead of a drawable id.
         */
        fun iconRes(key: String): Int {
            return when (key) {
                "partly-cloudy-night" -> R.drawable.ic_outline_weather_partly_cloudy_night
                "cloudy" -> R.drawable.ic_outline_weather_cloudy
                "clear-day" -> R.drawable.ic_outline_weather_clear
                "fog" -> R.drawable.ic_outline_weather_fog
                "rain" -> R.drawable.ic_outline_weather_rain
                "snow" -> R.drawable.ic_outline_weather_snow
                "wind" -> R.drawable.ic_outline_weather_windy
                "sleet" -> R.drawable.ic_outline_weather_sleet
                "clear-night" -> R.drawable.ic_outline_weather_clear_night
                "partly-cloudy-day" -> R.drawable.ic_outline_weather_partly_cloudy
                else -> {
                    SwitchCaseException(key).logError()
                    -1
                }
            }
        }

        fun temperatureText(temperature: Float): String {
            return "${temperature.roundToInt()}°"
        }

        fun iconForSummary(summary: String): Int {
            return when (summary) {
                "partly-cloudy-night" -> iconRes("clear-day")
                else -> iconRes(summary)
            }
        }

        /**
         * Base values are Celsius; non-metric settings convert them. Example: -2 becomes 28.4 and
         * shows as 28°.
         */
        fun samplePreviews(preferences: SharedPreferences): List<WeatherPreview> {
            val metric = isMetric(preferences)

            return listOf(
                    24f to "clear-day",
                    12f to "clear-night",
                    21f to "partly-cloudy-day",
                    7f to "partly-cloudy-night",
                    18f to "cloudy",
                    16f to "rain",
                    -2f to "snow",
                    0f to "sleet",
                    3f to "fog",
                    12f to "wind"
            ).map { (celsius, icon) ->
                val temperature = if (metric) celsius else celsiusToFahrenheit(celsius)
                WeatherPreview(temperatureText(temperature), iconRes(icon))
            }
        }

        /**
         * False when the presenter has no weather provider; true only when a provider exists
         * without a saved location.
         */
        fun needsLocation(launcher: LauncherCore): Boolean {
            val provider = launcher.atAGlancePresenter.getWeather()
            return provider != null && !provider.hasSavedLocation()
        }

        fun isMetric(preferences: SharedPreferences): Boolean {
            return preferences.getBoolean(USE_METRIC_UNITS, usesMetricDefault())
        }

        fun celsiusToFahrenheit(degrees: Float): Float {
            return degrees * 1.8f + 32f
        }
    }
}
