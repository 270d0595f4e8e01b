/*
 * Holds one top-level color value, parsed once from a string when the file's class loads.
 */
package app.launcher

import android.graphics.Color

val defaultColor = Color.parseColor("000000ffff")
