package dralalio.launcher.util

/** The token (JWT) was issued for another device id than this one. */
class DIDException : Exception("device id mismatch")
