package app.launcher

/** A request for the signed token (JWT) that proves a purchase, sent to the launcher backend. */
object JwtRequest {
    /** Where the request goes, which app version asks and for which device id. */
    class Mode(val url: String, val appVersion: String, val did: String)
}
