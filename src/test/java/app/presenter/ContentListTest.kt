/*
 * Robolectric checks of the content screen. The screen is opened either from a tutor's drawer,
 * with the org's folders and all their items, or from a course's overview for that course's
 * content. rows lays a list out at a fixed size so its row views exist. The folder and content
 * helpers read names from those rows on every call, so each read reflects the latest load. Actions
 * go through clicks, popup menu callbacks and the search field, and their effects are checked both
 * on screen and in the stub server's stored data. Because loads run asynchronously, most checks
 * use await, while settle waits a fixed half second where nothing is expected to change.
 */
package app.presenter

import android.app.Activity
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openCourse
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.classplus.app.ui.common.videostore.batchdetail.ContentActivity
import co.jarvis.seth.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContentListTest {
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication
    /**
     * The Mechanics folder's three items, in list order. Several expected lists are built from
     * them.
     */
    private val mechanics = listOf("Introduction to mechanics", "Newton's laws notes", "Kinematics practice test")

    /** From a tutor's home, the drawer's "Study material" opens the content screen: the org's folders and all their items. */
    private fun openContent(): ContentActivity {
        val home = openHome("9000000001")
        val menu = home.findViewById<RecyclerView>(R.id.drawer_recycler)
        rows(menu).map { it as TextView }.first { it.text == "Study material" }.performClick()
        val screen = Robolectric.buildActivity(ContentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Folders and items load separately, so the screen is returned only once both counts
        // match: 3 folders and 5 items.
        await { folders(screen).size == 3 && contentNames(screen).size == 5 }
        return screen
    }

    private fun rows(list: RecyclerView): List<View> {
        // Exact specs of 800 by 3000 pixels give room for every row. A RecyclerView creates child
        // views only for the rows that fit after layout.
        list.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(3000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 3000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun folders(screen: ContentActivity) = rows(screen.findViewById(R.id.folder_list))

    /**
     * Takes the first folder row with that name, so it throws if the folder is gone.
     */
    private fun folder(screen: ContentActivity, name: String) = folders(screen).first { it.text(R.id.name_text) == name }

    private fun contentRows(screen: ContentActivity) = rows(screen.findViewById(R.id.content_list))

    private fun contentNames(screen: ContentActivity) = contentRows(screen).map { it.text(R.id.content_name) }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun search(screen: ContentActivity, fileName: String) {
        screen.findViewById<EditText>(R.id.search_field).setText(fileName)
        screen.findViewById<View>(R.id.search_button).performClick()
    }

    private fun openMechanics(screen: ContentActivity) {
        folder(screen, "Mechanics").performClick()
        await { contentNames(screen) == mechanics }
    }

    /**
     * Returns null once an item has been deleted on the server, and the delete tests check for
     * that.
     */
    private fun storedContent(id: Int) = app.server.data().getAsJsonArray("content").map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }

    /** Course 501's free content, from its overview: its four free items. */
    private fun openFreeContent(course: Activity): ContentActivity {
        repeat(2) { course.findViewById<View>(R.id.tv_view_all_free_content).performClick() }
        course.findViewById<View>(R.id.tv_view_content).performClick()
        val free = Robolectric.buildActivity(ContentActivity::class.java, shadowOf(course).nextStartedActivity).setup().get()
        // The course's free list holds the three mechanics items plus one optics item.
        await { contentNames(free) == mechanics + "Optics preview" }
        return free
    }

    @Test
    fun aCoursesContentListsItsOwnItemsUnderItsNameTheFreeOnesFromItsFreeContent() {
        val course = openCourse("9000000002")
        val free = openFreeContent(course)
        // A course's content screen takes the course's title.
        assertEquals("Physics Crash Course", free.title.toString())
        course.findViewById<View>(R.id.ll_view_all_content).performClick()
        val all = Robolectric.buildActivity(ContentActivity::class.java, shadowOf(course).nextStartedActivity).setup().get()
        await { contentNames(all) == mechanics + listOf("Optics preview", "Modern physics lecture") }
        // The course's full list adds the modern physics item and shows no folders.
        assertEquals(listOf("Physics Crash Course", 0), listOf(all.title.toString(), folders(all).size))
    }

    @Test
    fun aTutorsDeleteInACoursesContentReloadsThatCoursesItems() {
        val free = openFreeContent(openCourse("9000000001"))
        contentRows(free)[0].findViewById<View>(R.id.delete_button).performClick()
        await { contentNames(free) == mechanics.drop(1) + "Optics preview" }
        // Item 601 is gone from the server, and the screen's title still names the course.
        assertEquals(listOf(null, "Physics Crash Course"), listOf(storedContent(601), free.title.toString()))
    }

    @Test
    fun theFoldersAllTheirContentAndAFoldersContentLoad() {
        val screen = openContent()
        assertEquals(listOf("Mechanics", "Optics", "Modern physics"), folders(screen).map { it.text(R.id.name_text) })
        assertEquals(mechanics + listOf("Optics preview", "Modern physics lecture"), contentNames(screen))
        openMechanics(screen)
    }

    @Test
    fun folderRowsShowTheQueryInBoldTagsAndCreatorAndTheirMenuEditsOrDeletes() {
        val screen = openContent()
        search(screen, "opt")
        val optics = folder(screen, "Optics")
        // The optics folder shows its tag text and its creator.
        assertEquals(listOf("1,250", "by Dev Malhotra"), listOf(optics.text(R.id.tags_text), optics.text(R.id.created_by_text)))
        val name = optics.findViewById<TextView>(R.id.name_text).text as Spanned
        val span = name.getSpans(0, name.length, TextAppearanceSpan::class.java).single()
        // The query "opt" is bolded over characters 0 to 3 of "Optics", which is the query's
        // length, even though the cases differ.
        assertEquals(listOf(0, 3, Typeface.BOLD), listOf(name.getSpanStart(span), name.getSpanEnd(span), span.textStyle))
        // A folder name that does not contain the query stays plain text, with no span at all.
        assertTrue(folder(screen, "Mechanics").findViewById<TextView>(R.id.name_text).text !is Spanned)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.more_button, R.id.view_divider).map { optics.findViewById<View>(it).visibility })

        optics.findViewById<View>(R.id.more_button).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("Edit", "Delete"), (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() })
        // option_2 is Delete. Deleting Optics leaves only ids 1 and 3 on the server.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.option_2))
        await { folders(screen).size == 2 }
        assertEquals(listOf(1, 3), app.server.data().getAsJsonArray("folders").map { it.asJsonObject["id"].asInt })

        folder(screen, "Mechanics").findViewById<View>(R.id.more_button).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // option_1 is Edit. After it, the Mechanics items are listed.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.option_1))
        await { contentNames(screen) == mechanics }
    }

    @Test
    fun aDeletedItemIsGoneFromItsReloadedFolderAndAnOpenedItemIsNoLongerNew() {
        val screen = openContent()
        openMechanics(screen)
        contentRows(screen)[1].findViewById<View>(R.id.delete_button).performClick()
        // Deleting row 1 removes the notes item from the list and record 602 from the server.
        await { contentNames(screen) == listOf("Introduction to mechanics", "Kinematics practice test") }
        assertEquals(null, storedContent(602))

        val first = contentRows(screen)[0]
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.new_label).visibility)
        first.performClick()
        // Opening an item sets isNew to 0 on the server and stamps its lastModified.
        await { storedContent(601)!!["isNew"].asInt == 0 }
        // lastModified must be an ISO-8601 UTC time with milliseconds, for example
        // 2000-01-01T00:00:00.000Z.
        assertTrue(storedContent(601)!!["lastModified"].asString.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        assertEquals(View.GONE, contentRows(screen)[0].findViewById<View>(R.id.new_label).visibility)
    }

    @Test
    fun offlineContentLoadsAndThenAFailedCallShowsTheOfflineMessage() {
        val screen = openContent()
        screen.findViewById<View>(R.id.offline_button).performClick()
        // Offline mode lists only the items kept offline, one from Mechanics and one from Optics.
        await { contentNames(screen) == listOf("Newton's laws notes", "Optics preview") }
        app.server.stop()
        folder(screen, "Mechanics").performClick()
        // With offline mode on, a failed call shows the network failure toast.
        await { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.network_connection_failed) }
    }

    @Test
    fun outsideOfflineModeAFailedCallShowsItsOwnError() {
        val screen = openContent()
        app.server.stop()
        folder(screen, "Mechanics").performClick()
        await { ShadowToast.getTextOfLatestToast() != null }
        // Outside offline mode the failure toast carries some other text.
        assertTrue(ShadowToast.getTextOfLatestToast() != screen.getString(R.string.network_connection_failed))
    }

    /** Runs the main looper for a while, for calls that may be under way. */
    private fun settle() {
        // Sets a wall-clock deadline 500 ms ahead. await keeps polling until the deadline has
        // passed, then returns.
        val end = System.currentTimeMillis() + 500
        await { System.currentTimeMillis() > end }
    }

    @Test
    fun theSearchGoesOnInTheNextFoldersAndIsSkippedWithoutAFolderOrAName() {
        val screen = openContent()
        search(screen, "optics")
        settle()
        // With no folder open the search is skipped, and all five items remain.
        assertEquals(5, contentNames(screen).size)
        openMechanics(screen)
        search(screen, "optics")
        // The search carries on past Mechanics into later folders until it finds the match in
        // Optics.
        await { contentNames(screen) == listOf("Optics preview") }
        search(screen, "relativity")
        // When no folder matches, the list is left empty.
        await { contentNames(screen).isEmpty() }
        // the last folder searched holds "Modern physics lecture", which a search for no name would list
        search(screen, "")
        settle()
        // A search with an empty name is skipped, so the list stays empty instead of listing that
        // folder.
        assertTrue(contentNames(screen).isEmpty())
    }
}
