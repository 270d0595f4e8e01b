/*
 * Looks up host names for OkHttp through InetAddress, and rethrows a NullPointerException from
 * that lookup as an UnknownHostException with the NPE as its cause.
 */
package app.launcher

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

internal class SystemDnsResolver : Dns {
	override fun lookup(hostname: String) = try {
		InetAddress.getAllByName(hostname).asList()
	} catch (e: NullPointerException) {
		val unknownHostException = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
		unknownHostException.initCause(e)
		throw unknownHostException
	}
}
