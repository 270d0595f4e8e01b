package app.launcher

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Process
import dralalio.launcher.InstalledApps
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContextualProfilesManagerTest {

    @Test
    fun aProfileIsCreatedFoundAndHoldsItsAppsWhileEditingNeedsTaskerAndPro() {
        val app = RuntimeEnvironment.getApplication()
        val apps = InstalledApps.install(app, "Maps", "Notes")
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get()
        val core = LauncherApplication.getOrCreateLauncherComponent(app)
        val profiles = core.appLoader
        var items = emptyList<ItemInfo>()
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper()
            items = runBlocking(Dispatchers.IO) { profiles.resolveItems(apps) }
            if (items.size == 2) break
            Thread.sleep(50)
        }
        assertEquals(2, items.size)
        val uuid = UUID.randomUUID().toString()
        val created = runBlocking(Dispatchers.IO) { profiles.findOrCreateProfile(uuid).also { profiles.attachItems(it, items) } }
        val found = runBlocking(Dispatchers.IO) { profiles.findProfile(uuid) }!!
        assertEquals(created.id, found.id)
        val attached = runBlocking(Dispatchers.IO) { core.feedHost.getFeedFor(found.id).getItems() }
        assertEquals(items.map { it.getLabel() }, attached.map { it.getLabel() })
        // A request with a malformed id gets a profile of its own under a fresh id.
        assertNotEquals("not-a-uuid", runBlocking(Dispatchers.IO) { profiles.findOrCreateProfile("not-a-uuid") }.uuid)
        // Editing from an automation app: refused without one installed, then refused while unpaid.
        home.intent = Intent().setComponent(ComponentName(app, "dralalio.launcher.tasker.EnableProfileEditActivity"))
        profiles.handleTaskerEditIntent(home)
        assertEquals(app.getString(R.string.toast_no_tasker), ShadowToast.getTextOfLatestToast())
        core.componentBinder.onPackageAdded("net.dinglisch.android.taskerm", Process.myUserHandle())
        profiles.handleTaskerEditIntent(home)
        assertEquals(app.getString(R.string.purchase_pro_required), ShadowToast.getTextOfLatestToast())
        // Deleting the profile removes it.
        runBlocking(Dispatchers.IO) { profiles.saveProfile(found) }
        assertNull(runBlocking(Dispatchers.IO) { profiles.findProfile(uuid) })
    }

    @Test
    fun automationRequestsAreReadOnlyWithIdAndStateAndSkipBadComponents() {
        fun request(bundle: Bundle?) = ContextualProfilesManager.TaskerIntent.parse(
            Intent().apply { if (bundle != null) putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle) })
        val full = Bundle().apply {
            putString("uuid", "u-1")
            putBoolean("enable", true)
            putStringArrayList("components", arrayListOf("test.maps/test.maps.MainActivity", "no component"))
        }
        val parsed = request(full)!!
        assertEquals("u-1", parsed.uuid)
        assertTrue(parsed.isEnable)
        assertEquals(listOf(ComponentName("test.maps", "test.maps.MainActivity")), parsed.components)
        // No bundle, no id, or no explicit state: no request (never a silent disable).
        assertNull(request(null))
        assertNull(request(Bundle(full).apply { remove("uuid") }))
        assertNull(request(Bundle(full).apply { remove("enable") }))
        assertEquals(emptyList<ComponentName>(), request(Bundle(full).apply { remove("components") })!!.components)
    }
}
