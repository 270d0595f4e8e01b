package app.launcher

/**
 * Shared default color, parsed once when the file is first loaded.
 */
val defaultColor = Color.parse("000000ffff")
