package app.launcher

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Instances
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CalendarIntentsTest {

    /** The device's calendar provider: answers instance queries with the given rows, keeps the last query. */
    class CalendarProvider : ContentProvider() {
        /**
         * Each map is one instance row keyed by column name; query returns them in list order.
         */
        val rows = mutableListOf<Map<String, Any?>>()
        /**
         * Both recorded values are set only after the permission check, so a refused query leaves
         * the previous values in place.
         */
        var lastUri: Uri? = null
        var lastSelection: String? = null
        /**
         * When true, every query throws SecurityException as if calendar permission were missing.
         */
        var denied = false

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            if (denied) throw SecurityException("READ_CALENDAR")
            lastUri = uri
            lastSelection = selection
            // Each row is written column by column in projection order; a column the map lacks
            // comes back as null.
            return MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row[it] }) } }
        }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun eventsAreReadFromTheCalendarProviderAndOpenInTheCalendar() {
        val context = RuntimeEnvironment.getApplication()
        // Registering under CalendarContract.AUTHORITY makes the app's calendar queries reach this
        // provider.
        val provider = Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        val start = System.currentTimeMillis() + 3_600_000
        // All rows share the same begin, one hour ahead, and the same half-hour length, so only
        // the id and title differ.
        fun row(id: Long, title: String) = mapOf(Instances.EVENT_ID to id, Instances.TITLE to title, Instances.BEGIN to start,
            Instances.END to start + 1_800_000, Instances.START_DAY to 2461000, Instances.END_DAY to 2461000, Instances.ALL_DAY to 0)
        // A repeated instance of the same event and an event without a title are left out.
        provider.rows += listOf(row(7, "Dentist"), row(7, "Dentist"), row(8, " "))
        val core = LauncherApplication.getOrCreateLauncherComponent(context)
        // The stored id list "3,4" shows up unchanged in the NOT IN clause asserted below.
        core.preferences.edit().putString("dralalio.launcher.key.CALENDAR_ID_FILTER", "3,4").commit()

        val events = core.calendarIntents.getEventsInRange(start - 7_200_000, start + 86_400_000)
        assertEquals(listOf("Dentist"), events.map { it.title })
        // The two last path segments of the instances URI are the range bounds in milliseconds,
        // here begin minus two hours and begin plus one day.
        assertEquals(listOf((start - 7_200_000).toString(), (start + 86_400_000).toString()), provider.lastUri!!.pathSegments.takeLast(2))
        // Declined events and the calendars the user filtered out are not asked for.
        assertEquals("${Instances.SELF_ATTENDEE_STATUS} != 2 AND ${Instances.CALENDAR_ID} NOT IN (3,4)", provider.lastSelection)

        // Opening event 7 starts a VIEW intent on its event URI, with the instance begin passed as
        // the begin-time extra.
        events.single().openInCalendar(context, null)
        val open = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content://com.android.calendar/events/7", open.dataString)
        assertEquals(start, open.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))

        // The calendar dialog lists the agenda: three days ahead while unpaid.
        var dialog: CalendarDialogModel? = null
        // The dialog model hands itself to the callback once its events have loaded off the main
        // thread, so the loop below polls for up to five seconds, idling the main looper every 50
        // ms.
        CalendarDialogModel(core, core.calendarIntents, null, true) { dialog = it }
        val end = System.currentTimeMillis() + 5_000
        while (dialog == null && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        assertEquals(listOf("Dentist"), dialog!!.calendarEvents.map { it.title })
        // The last path segment is the range end; for a three-day range it lies just under now
        // plus three days, so the quotient falls in (2, 3].
        val days = (provider.lastUri!!.pathSegments.last().toLong() - System.currentTimeMillis()) / 86_400_000.0
        assertTrue("$days", days > 2 && days <= 3)

        // Without calendar permission there are no events rather than a crash.
        provider.denied = true
        // With the provider refusing, getAgendaEvents(7) must return an empty list instead of
        // passing the SecurityException on.
        assertTrue(core.calendarIntents.getAgendaEvents(7).isEmpty())
    }
}
