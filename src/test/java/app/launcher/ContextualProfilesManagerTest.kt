/*
 * Covers contextual profiles driven by an automation app. The first test checks how a plug-in
 * request bundle is parsed. The second follows one profile through its whole life: refused edits,
 * creation in the app picker, firing by broadcast so its apps show on home, re-editing, and
 * emptying. It also checks that reinstalling an automation app triggers a query request. The steps
 * share one launcher component and one saved bundle, so their order matters: the edits are refused
 * until an automation package is added and pro is set.
 */
package app.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Process
import dralalio.launcher.InstalledApps
import dralalio.launcher.R
import dralalio.launcher.StartExample
import dralalio.launcher.Ui
import dralalio.launcher.idleUntil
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContextualProfilesManagerTest {

    @Test
    fun automationRequestsAreReadOnlyWithIdAndStateAndSkipBadComponents() {
        // A null bundle leaves the extra off entirely, which is the "no bundle" case asserted
        // below.
        fun request(bundle: Bundle?) = ContextualProfilesManager.TaskerIntent.parse(
            Intent().apply { if (bundle != null) putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle) })
        val full = Bundle().apply {
            putString("uuid", "u-1")
            putBoolean("enable", true)
            // Components are strings of the form "package/class"; "no component" does not parse
            // and is dropped, so only one component remains.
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
        // A missing component list still gives a request, with an empty list rather than null.
        assertEquals(emptyList<ComponentName>(), request(Bundle(full).apply { remove("components") })!!.components)
    }

    @Test
    fun aProfileIsMadeInThePlugInEditScreenFiredOnHomeAndEditedAgain() {
        val app = RuntimeEnvironment.getApplication()
        // Three installed apps give the picker something to choose from and leave Banking as the
        // one left out.
        InstalledApps.install(app, "Atlas", "Banking", "Camera")
        val core = LauncherApplication.getOrCreateLauncherComponent(app)
        val extra = "com.twofortyfouram.locale.intent.extra.BUNDLE"
        // The automation app opens the plug-in's "enable" edit screen, the first time without a setting.
        fun edit(bundle: Bundle?) = Robolectric.buildActivity(HomeActivity::class.java,
            Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setComponent(ComponentName(app, "dralalio.launcher.tasker.EnableProfileEditActivity"))
                .apply { if (bundle != null) putExtra(extra, bundle) }).setup()
        // Refused without an automation app installed, then refused while unpaid.
        edit(null).apply { assertTrue(get().isFinishing) }.pause().stop().destroy()
        assertEquals(app.getString(R.string.toast_no_tasker), ShadowToast.getTextOfLatestToast())
        // Adding an automation package removes the first refusal; the second refusal, pro
        // required, remains until the purchase state below.
        core.componentBinder.onPackageAdded("net.dinglisch.android.taskerm", Process.myUserHandle())
        edit(null).apply { assertTrue(get().isFinishing) }.pause().stop().destroy()
        assertEquals(app.getString(R.string.purchase_pro_required), ShadowToast.getTextOfLatestToast())
        // The test's own purchase: contextual profiles are a pro feature.
        PurchaseModel::class.java.getDeclaredMethod("updateState", PurchaseModel.PurchaseStatus::class.java)
            .apply { isAccessible = true }.invoke(core.purchaseModel, PurchaseModel.PurchaseStatus(true, false, false, false))
        // The app list loads asynchronously; the three labels are looked up only after all three
        // items exist.
        assertTrue(idleUntil { core.shortcutManager.allItems.size == 3 })
        val (atlas, banking, camera) = listOf("Atlas", "Banking", "Camera").map { label -> core.shortcutManager.allItems.first { it.getLabel() == label } }

        val first = edit(null)
        Ui.click(first.get().window.decorView, app.getString(R.string.profile_dialog_add))
        assertTrue(Ui.waitFor(first.get().window.decorView) { core.screenController.screen is ContextualAppSelectionTask })
        val picker = core.screenController.screen as ContextualAppSelectionTask
        // Camera is ticked before Atlas, and that order is kept in the blurb "Camera, Atlas" and
        // in the picker's selectedItems on re-edit.
        picker.setSelected(camera, true)
        picker.setSelected(atlas, true)
        // Committing the selection finishes the edit screen with RESULT_OK and the profile's
        // setting bundle.
        picker.updateItems(picker.selectedItems)
        assertTrue(Ui.waitFor(first.get().window.decorView) { first.get().isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(first.get()).resultCode)
        // This bundle is reused below both to fire the profile and to open it for editing again.
        val saved = shadowOf(first.get()).resultIntent.getBundleExtra(extra)!!
        assertEquals("Camera, Atlas", shadowOf(first.get()).resultIntent.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"))
        first.pause().stop().destroy()

        // The profile triggers: the automation app fires the saved setting and its apps show on home.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
        val root = home.get().window.decorView
        // The broadcast is limited to the app's own package, so only the launcher's receiver gets
        // the fire request.
        app.sendBroadcast(Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app.packageName).putExtra(extra, saved))
        // The home list shows labels in lower case, so the profile's apps are matched as "atlas"
        // and "camera".
        assertTrue(StartExample.labels(root).toString(), Ui.waitFor(root) { StartExample.labels(root).containsAll(listOf("atlas", "camera")) })
        assertTrue(banking.getLabel().lowercase() !in StartExample.labels(root))
        home.pause().stop()

        // Edited again with the saved setting: the picker holds the profile's apps.
        val again = edit(saved)
        assertTrue(Ui.waitFor(again.get().window.decorView) { core.screenController.screen is ContextualAppSelectionTask })
        assertEquals(listOf(camera, atlas), (core.screenController.screen as ContextualAppSelectionTask).selectedItems)

        // Every app unticked: the profile keeps none, so the next edit starts empty.
        val picked = core.screenController.screen as ContextualAppSelectionTask
        picked.setSelected(camera, false)
        picked.setSelected(atlas, false)
        picked.updateItems(picked.selectedItems)
        assertTrue(Ui.waitFor(again.get().window.decorView) { again.get().isFinishing })
        again.pause().stop().destroy()
        val last = edit(saved)
        // The wait requires a picker other than the emptied one, so the old screen's selection
        // cannot pass the check.
        assertTrue(Ui.waitFor(last.get().window.decorView) { core.screenController.screen.let { it is ContextualAppSelectionTask && it !== picked } })
        assertEquals(emptyList<ItemInfo>(), (core.screenController.screen as ContextualAppSelectionTask).selectedItems)

        // An automation app installed again is asked to query the profiles again.
        for (pkg in listOf("net.dinglisch.android.taskerm", "com.llamalab.automate", "com.arlosoft.macrodroid")) {
            core.componentBinder.onPackageRemoved(pkg, Process.myUserHandle())
            // Clearing first means that only broadcasts sent by the following add are counted.
            shadowOf(app).clearBroadcastIntents()
            core.componentBinder.onPackageAdded(pkg, Process.myUserHandle())
            // Each removal and re-add of an automation package must send exactly one query
            // request.
            assertEquals(pkg, 1, shadowOf(app).broadcastIntents.count { it.action == ProfileDispatcher.ACTION_REQUEST_QUERY })
        }
    }
}
