/*
 * Checks that SystemDnsResolver returns only loopback addresses for localhost, and that it gives a
 * literal address back as a one-element list equal to what InetAddress parses.
 */
package app.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class SystemDnsResolverTest {

    @Test
    fun namesResolveThroughTheSystemResolver() {
        val dns = SystemDnsResolver()
        val local = dns.lookup("localhost")
        assertTrue(local.toString(), local.isNotEmpty() && local.all { it.isLoopbackAddress })
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), dns.lookup("127.0.0.1"))
    }
}
