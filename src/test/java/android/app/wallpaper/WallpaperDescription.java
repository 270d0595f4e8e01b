package android.app.wallpaper;

/**
 * Stand-in for the Android 16 class that Robolectric 4.18.1's wallpaper shadow names in its
 * method signatures; SDK 35's framework lacks it, so WallpaperManager could not be loaded under
 * Robolectric without it. The launcher never uses it.
 */
public final class WallpaperDescription {
}
