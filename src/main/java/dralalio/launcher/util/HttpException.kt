package dralalio.launcher.util

/** A server answered with an HTTP status other than 200. */
class HttpException(val code: Int) : Exception("HTTP status $code")
