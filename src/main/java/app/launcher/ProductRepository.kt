/*
 * Sorts purchase records into purchased, verified and invalid ids by checking each record's flag
 * bits and, where a token is present, verifying it as a JWT. Verification keys are created only
 * when a token actually needs checking. Debug builds skip all checks and return empty id lists.
 * The result also carries the input list unchanged.
 */
package app.launcher

import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.DIDException
import dralalio.launcher.util.DeviceState
import dralalio.launcher.util.verify
import dralalio.launcher.util.SIException
import dralalio.launcher.util.reportError
import com.auth0.android.jwt.DecodeException
import com.auth0.android.jwt.JWT

object ProductRepository {
    fun verifyPurchases(
        model: PurchaseModel,
        appComponent: AppComponent,
        purchases: List<Product>,
        skipVerify: Boolean = false
    ): VerifiedPurchases {
        if (DeviceState.isDebugBuild) {
            return VerifiedPurchases(emptyList(), emptyList(), emptyList(), purchases)
        }
        val debugMessage = "verifyPurchases: $purchases"
        // Lazy, so no keys are created when no record needs its token checked, such as when
        // skipVerify is set.
        val jwtKeys = lazy { JwtKeys.create(appComponent.context, appComponent.preferences) }
        val validItemIds = ArrayList<String>(purchases.size)
        val itemIds = ArrayList<String>(purchases.size)
        val itemCache = ArrayList<ProProduct>(purchases.size)
        val invalidItemIds = ArrayList<String>(0)

        for (item in purchases) {
            val isPurchased = (item.flags and 1) == 1
            val hasFeatures = (item.flags and 0x10) == 0x10
            // Records lacking bit 1 or carrying bit 0x10 appear in no list; for example, flags 0x3
            // continue and 0x11 are skipped.
            if (!isPurchased || hasFeatures) {
                continue
            }
            itemIds.add(item.sku)
            var jwt: JWT? = null
            // Without bit 2, or with a null token, a purchased record lands only in purchasedIds.
            if ((item.flags and 2) == 2) {
                val jwtStr: String? = item.jwt
                if (jwtStr != null) {
                    if (skipVerify) {
                        validItemIds.add(item.sku)
                        // The id is already counted as verified, so an unknown id is only
                        // reported, not removed.
                        val proItem = model.parseProType(item.sku)
                        if (proItem == null) {
                            reportError(IllegalStateException("Unknown item"))
                            continue
                        }
                        itemCache.add(proItem)
                    } else {
                        try {
                            jwt = JWT(jwtStr).also {
                                // NOTE: if verification fails then it throws an exception
                                verify(it, jwtKeys.value)
                            }
                            // isExpired takes its leeway in seconds, so a token expired 30 minutes
                            // ago still passes; an expired one goes into neither verifiedIds nor
                            // invalidIds.
                            if (jwt.isExpired(60L * 60)) {
                                jwt = null  // allow 1 hour of leeway
                            }
                        } catch (e: Exception) {
                            when (e) {
                                is DecodeException, is SIException -> reportError(e)
                                // DIDException is the one failure left unreported, yet it still
                                // marks the id invalid.
                                !is DIDException -> reportError(e)
                            }
                            invalidItemIds.add(item.sku)
                            jwt = null
                        }
                        if (jwt != null) {
                            validItemIds.add(item.sku)
                            val proItem = model.parseProType(item.sku)
                            if (proItem == null) {
                                reportError(IllegalStateException("Unknown item"))
                                continue
                            }
                            itemCache.add(proItem)
                        }
                    }
                }
            }
        }
        // Holds because each verified id was first added to itemIds; otherwise it throws
        // IllegalStateException.
        check(itemIds.size >= validItemIds.size)
        return VerifiedPurchases(itemIds, validItemIds, invalidItemIds, purchases)
    }

    class VerifiedPurchases(
        val purchasedIds: List<String>,
        /** Ids of purchases whose token was accepted. */
        val verifiedIds: List<String>,
        /** Ids of purchases whose token could not be decoded or verified. */
        val invalidIds: List<String>,
        val purchases: List<Product>
    )
}
