package app.launcher

/**
 * Declares an empty marker interface with no members.
 */
interface IconMarker
