/*
 * Tests icon loading under native graphics, so bitmaps hold real pixels. Installed apps keep their
 * icons as bytes that decode back to square bitmaps of app_icon_size, also when a round icon is
 * asked for. A letter icon fills the middle of its square but not its corner, and its PNG bytes
 * keep the pixels on a round trip. getDensityBucket is checked on three sizes.
 */
package dralalio.launcher.icon

import android.content.pm.LauncherApps
import android.graphics.Color
import android.os.Process
import app.launcher.IconCallback
import app.launcher.LetterIconDrawable
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.icon.IconLoader.IconUtils.decodeBitmap
import dralalio.launcher.icon.IconLoader.IconUtils.toBitmap
import dralalio.launcher.icon.IconLoader.IconUtils.toPngBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconLoaderTest {
    /**
     * The application context is shared by every test here.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun installedAppsGetTheirIconsAsSquareBitmapsAlsoWithRoundIconsOn() {
        StartExample.startHome("Calculator", "Maps")
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        val size = context.resources.getDimensionPixelSize(R.dimen.app_icon_size)
        // The DAO read runs on Dispatchers.IO inside runBlocking, so the test waits for the result
        // off the main thread.
        val apps = runBlocking(Dispatchers.IO) { core.dataBase.appDao.getAll() }
        // Exactly the two started apps are stored, matched by package name.
        assertEquals(setOf("test.calculator", "test.maps"), apps.map { it.packageName }.toSet())
        for (app in apps) {
            // decodeBitmap gives null for bytes that are no image, so !! fails the test on a bad
            // stored icon.
            val bitmap = app.icon.decodeBitmap()!!.bitmap
            assertEquals(size to size, bitmap.width to bitmap.height)
        }
        // An app without a round icon in its manifest falls back to its activity icon.
        val info = context.getSystemService(LauncherApps::class.java).getActivityList("test.maps", Process.myUserHandle()).single()
        // With useRoundIcon on, a null result fails through !!. The width shows the fallback icon
        // is sized like the stored ones.
        val round = core.iconManager.loadIcon(info, IconCallback(), null, null, useRoundIcon = true)!!
        assertEquals(size, round.bitmap.width)
    }

    @Test
    fun letterIconDrawsItsLetterInsideACircle() {
        val bitmap = LetterIconDrawable(context, 'M', Color.BLACK, 96).toBitmap()!!
        assertEquals(96 to 96, bitmap.width to bitmap.height)
        // Pixel (1,1) is a corner of the 96 px square and stays transparent, while the centre at
        // (48,48) is drawn.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(1, 1))
        assertNotEquals(Color.TRANSPARENT, bitmap.getPixel(48, 48))
        // The stored form survives a round trip; bytes that are no image give no icon.
        val back = bitmap.toPngBytes().decodeBitmap()!!.bitmap
        assertEquals(bitmap.getPixel(48, 48), back.getPixel(48, 48))
        assertNull(byteArrayOf(1, 2, 3).decodeBitmap())
    }

    @Test
    fun densityBucketIsTheSmallestThatReachesTheIconSize() {
        // Cases: 72 px gives 240, 10 px gives 120, and 1000 px, larger than any of them, gives
        // 640.
        assertEquals(240, IconLoader.getDensityBucket(72))
        assertEquals(120, IconLoader.getDensityBucket(10))
        assertEquals(640, IconLoader.getDensityBucket(1000))
    }
}
