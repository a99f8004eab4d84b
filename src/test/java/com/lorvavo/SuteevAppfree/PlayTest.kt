/*
 * Checks the tales screen, ActivityPlay, under Robolectric. It covers opening at the saved
 * position; paging with next, prev and the title list; swapping text and picture; playing with
 * seek, the notification and going on to the next tale; and the favourites section. Before each
 * test the media player is faked with 5 s tales, the static position is reset, and asset data
 * sources are named by their offset, so a test can tell which mp3 was loaded. Helper extensions
 * find the pager, the attached page showing a title and the single active dot, and click a view,
 * idling the main looper afterwards.
 */
package com.lorvavo.SuteevAppfree

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Jobs 2 to 6: the tales screen. */
@RunWith(RobolectricTestRunner::class)
class PlayTest {

    private val app = RuntimeEnvironment.getApplication()
    private val titles = app.resources.getStringArray(R.array.items)

    @Before
    fun media() {
        phoneMediaPlayer()
        // position_gl is static and outlives each activity, so it is reset to keep one test's page
        // out of the next.
        ActivityPlay.position_gl = 0
        // an asset's data source is told apart by its place in the package
        DataSource.setFileDescriptorTransform { _, offset -> "$offset" }
    }

    private fun open(razd: String) =
        Robolectric.buildActivity(ActivityPlay::class.java, Intent(app, ActivityPlay::class.java).putExtra("razd", razd))
            .setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun ActivityPlay.pager() = findViewById<ViewPager>(R.id.viewPagerImages)

    /** The attached page that shows the title. */
    private fun ActivityPlay.page(title: String): View = pager().let { pager ->
        (0 until pager.childCount).map { pager.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.titleSong).text == title }
    }

    /**
     * single fails unless exactly one dot uses the active drawable, so this also checks that the
     * other dots were switched off.
     */
    private fun ActivityPlay.activeDot(): Int = findViewById<LinearLayout>(R.id.dotsContainer).let { dots ->
        (0 until dots.childCount).single {
            shadowOf((dots.getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.active_dot
        }
    }

    private fun ActivityPlay.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    @Test
    fun opensAllTalesAtTheSavedPosition() {
        // commit writes at once, before the activity reads the position saved under the section
        // key "audio".
        app.getSharedPreferences(app.getString(R.string.position), Context.MODE_PRIVATE).edit().putInt("audio", 1).commit()
        val play = open("audio")
        assertEquals(titles.size, play.pager().adapter!!.count)
        assertEquals(1, play.pager().currentItem)
        assertEquals(1, play.activeDot())
        val page = play.page(titles[1])
        assertEquals(app.resources.getStringArray(R.array.texts)[1], page.findViewById<TextView>(R.id.textSong).text)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.imgViewGallery).visibility)
    }

    @Test
    fun nextPrevAndTheListWrapAndMoveThePageAndDots() {
        val play = open("audio")
        val last = titles.size - 1
        // From page 0, prev wraps to the last page, and next then wraps back to 0.
        play.click(R.id.prev)
        assertEquals(last, play.pager().currentItem)
        assertEquals(last, play.activeDot())
        play.click(R.id.next)
        assertEquals(0, play.pager().currentItem)
        assertEquals(0, play.activeDot())
        play.pager().currentItem = 1
        idle()
        assertEquals(1, ActivityPlay.position_gl)

        play.click(R.id.buttonList)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(titles.toList(), (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() })
        // The popup has one item per title in order, so choosing item last jumps to the last page.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(last))
        idle()
        assertEquals(last, play.pager().currentItem)
        assertEquals(last, play.activeDot())
    }

    @Test
    fun textButtonSwapsTextAndPictureOfTheCurrentPage() {
        val play = open("audio")
        play.click(R.id.next)
        val page = play.page(titles[1])
        // The button acts on the current page, which is page 1 after one next.
        play.click(R.id.buttonText)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.textScroll).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.imgViewGallery).visibility)
        play.click(R.id.buttonText)
        assertEquals(View.GONE, page.findViewById<View>(R.id.textScroll).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.imgViewGallery).visibility)
    }

    @Test
    fun listensPausesSeeksAndGoesOnToTheNextTale() {
        val play = open("audio")
        play.click(R.id.next)
        play.click(R.id.buttonPlay)
        val player = shadowOf(play.player)
        assertTrue(play.player.isPlaying)
        // Page 1 is expected to play the asset 2.mp3, compared through the offset-based name set
        // up in media().
        app.assets.openFd("2.mp3").use {
            assertEquals(DataSource.toDataSource(it.fileDescriptor, it.startOffset, it.length), player.dataSource)
        }
        // The bar's max is the 5 s length counted in seconds, so 2 s of looper time moves it to 2.
        assertEquals(5, play.findViewById<SeekBar>(R.id.seek_bar).max)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(2, play.findViewById<SeekBar>(R.id.seek_bar).progress)
        // Playing posts notification 1234 with the tale's title, and its tap intent carries the
        // page in "pos".
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1234)
        assertEquals(titles[1], notification.extras.getCharSequence("android.text").toString())
        val reopen = shadowOf(notification.contentIntent).savedIntent
        assertEquals(1, reopen.getIntExtra("pos", 0))
        // A second activity built from that intent opens at page 1.
        val again = Robolectric.buildActivity(ActivityPlay::class.java, reopen).setup()
        assertEquals(1, again.get().pager().currentItem)
        // closed by the system, not by back: its player stops too
        again.get().click(R.id.buttonPlay)
        again.destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(again.get().player).state)
        // Being destroyed also saves page 1 as the position of the "audio" section.
        assertEquals(1, app.getSharedPreferences(app.getString(R.string.position), Context.MODE_PRIVATE).getInt("audio", -1))

        // The first activity's player is still playing: one press pauses it and the next resumes
        // it.
        play.click(R.id.buttonPlay)
        assertFalse(play.player.isPlaying)
        play.click(R.id.buttonPlay)
        assertTrue(play.player.isPlaying)
        // Seek progress counts seconds, so progress 3 from the user moves the player to 3000 ms.
        shadowOf(play.findViewById<SeekBar>(R.id.seek_bar)).onSeekBarChangeListener
            .onProgressChanged(play.findViewById(R.id.seek_bar), 3, true)
        idle()
        assertEquals(3000, play.player.currentPosition)

        // When a tale ends, its player is released and a new one starts on page 2.
        player.invokeCompletionListener()
        idle()
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertEquals(2, play.pager().currentItem)
        assertTrue(play.player.isPlaying)

        // Back releases the player held at that moment.
        val last = play.player
        play.onBackPressed()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).state)
    }

    @Test
    fun favouritesShowJustTheMarkedTalesOrNofavs() {
        // With no favourites saved, the favourites section has no pager at all.
        assertNull(open("favs").findViewById(R.id.viewPagerImages))
        val play = open("audio")
        play.page(titles[0]).findViewById<View>(R.id.buttonFav).performClick()
        play.click(R.id.next)
        play.click(R.id.next)
        play.page(titles[2]).findViewById<View>(R.id.buttonFav).performClick()
        val prefs = app.getSharedPreferences(app.getString(R.string.suteevpref), Context.MODE_PRIVATE)
        // Indices are stored in the order they were marked, joined by ";".
        assertEquals("0;2", prefs.getString("favs", ""))

        val favs = open("favs")
        assertEquals(2, favs.pager().adapter!!.count)
        favs.click(R.id.next)
        favs.click(R.id.buttonPlay)
        // Page 0 is still attached next to the current page, so its star can be tapped.
        favs.page(titles[0]).findViewById<View>(R.id.buttonFav).performClick()
        assertEquals("2", prefs.getString("favs", ""))
        // the saved second place is past the one favourite left
        val fewer = open("favs")
        fewer.click(R.id.buttonPlay)
        // Pressing play must still start a tale on the shorter list.
        assertTrue(fewer.player.isPlaying)
    }
}
