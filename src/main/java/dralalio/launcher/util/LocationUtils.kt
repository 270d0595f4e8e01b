package dralalio.launcher.util

import android.annotation.SuppressLint
import android.location.Address
import android.location.Location
import android.net.ConnectivityManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Device location through the fused location provider (play-services-location). */
object LocationUtils {
    /** A single balanced-power fix, good enough for the weather of a town. */
    fun createRequest(): LocationRequest =
        LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10_000L).setMaxUpdates(1).build()

    /**
     * Callers must hold a location permission before calling.
     */
    @SuppressLint("MissingPermission")
    suspend fun requestCurrentLocation(client: FusedLocationProviderClient, request: LocationRequest): Location? {
        // Each request gets its own token, so cancelling the coroutine cancels only this request.
        val cancel = CancellationTokenSource()
        // Null when the provider has no fix or the task fails.
        return client.getCurrentLocation(request.priority, cancel.token).await { cancel.cancel() }
    }

    /**
     * The cached last fix may be old or null; there is nothing to cancel.
     */
    @SuppressLint("MissingPermission")
    suspend fun getLastLocation(client: FusedLocationProviderClient): Location? = client.lastLocation.await {}

    // A failed task gives null, as "no location".
    private suspend fun Task<Location?>.await(onCancel: () -> Unit): Location? = suspendCancellableCoroutine { cont ->
        addOnCompleteListener { cont.resume(if (it.isSuccessful) it.result else null) }
        // Cancelling runs only onCancel; a result that completes afterwards does not resume the
        // coroutine.
        cont.invokeOnCancellation { onCancel() }
    }
}

/** The most precise place name the address holds: town, else district, else region. */
fun Address.getBestLocality(): String? = locality ?: subAdminArea ?: adminArea

/**
 * Both throw IllegalStateException when called on the wrong thread.
 */
object ThreadChecks {
    /** Blocking work (geocoder, files) must not run on the main thread. */
    fun check() = kotlin.check(Looper.myLooper() != Looper.getMainLooper()) { "Called on the main thread" }

    /** Location requests deliver on the main looper, so they start from it. */
    fun ensure() = kotlin.check(Looper.myLooper() == Looper.getMainLooper()) { "Not called on the main thread" }
}

object NetworkUtils {
    /**
     * No active network counts as disconnected.
     */
    @Suppress("DEPRECATION")
    fun isDisconnected(connectivity: ConnectivityManager): Boolean = connectivity.activeNetworkInfo?.isConnected != true
}
