package app.launcher

import android.text.Spanned
import android.text.style.RelativeSizeSpan
import com.android.billingclient.api.SkuDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PromotionBannerTest {

    /**
     * Only the type ("inapp" or "subs") and the price vary. The productId follows the
     * "1.<type>.pro.x" shape.
     */
    private fun details(type: String, price: String) =
        SkuDetails("""{"productId":"1.$type.pro.x","type":"$type","price":"$price","price_amount_micros":1,"price_currency_code":"EUR","title":"Pro","description":"d"}""")

    @Test
    fun pricesShowWithTheirPeriodAndTrialWording() {
        val context = RuntimeEnvironment.getApplication()
        // No store details: the label alone.
        assertEquals("Buy once", PromotionBanner.formatPrice(context, "Buy once", null, false, false).toString())
        // One-time purchase: price per lifetime on a second, smaller line.
        val once = PromotionBanner.formatPrice(context, "Buy once", details("inapp", "€5.00"), false, false)
        assertEquals("Buy once\n€5.00/lifetime", once.toString())
        val span = (once as Spanned).getSpans(0, once.length, RelativeSizeSpan::class.java).single()
        // Only the second line is made smaller, so the size span must start where the price line
        // starts.
        assertEquals(once.indexOf("€5.00/lifetime"), once.getSpanStart(span))
        // Subscription with a short trial: the price follows the trial.
        val sub = PromotionBanner.formatPrice(context, "Try free", details("subs", "€9.99"), true, true)
        // The first flag is what picks the "/year" period here. With the one-time details and no
        // flags, the same price reads "/lifetime".
        assertEquals("Try free\nthen €9.99/year", sub.toString())
        // A trial wording on a one-time purchase is a programming error.
        assertThrows(IllegalStateException::class.java) {
            PromotionBanner.formatPrice(context, "Buy once", details("inapp", "€5.00"), false, true)
        }
    }
}
