package app.launcher

/** Implemented by whatever shows an item details panel; the panel asks it to close. */
interface DetailCallbacks {
    fun dismiss()
}
