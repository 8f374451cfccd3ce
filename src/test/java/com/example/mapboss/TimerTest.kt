/*
 * Drives MainActivity under Robolectric to check how a map's countdown ends. It covers the warning
 * given by vibration, recorded ring or speech, the text and colour of the remaining-time cell, and
 * the settings popups that choose these. Each test writes the timer preferences and inserts a map
 * with a refresh time relative to now into the local database before calling startApp, so the
 * activity starts with them in place. Time moves on through real sleeps, including the wait
 * mapRefreshingIn returns, and through idleFor on the main looper. Vibration, ring playback and
 * speech are read from Robolectric's shadows, and ringsPlayed must be set up before the players it
 * should see are created.
 */
package com.example.mapboss

import android.content.Context
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.RadioButton
import android.widget.TableLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import android.media.AudioManager
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TimerTest {
    /** Inserts a map refreshing that many seconds from now and returns a wait until 59 seconds are left. */
    private fun mapRefreshingIn(seconds: Int): () -> Unit {
        // The refresh time is counted from the real clock now; a negative count puts it in the
        // past, so -600 means ten minutes ago.
        val target = Calendar.getInstance().apply { add(Calendar.SECOND, seconds) }.time
        // The stored time keeps whole seconds only. The map and boss names 比奇 and 蛇王 are the words
        // the speech test expects to hear.
        MapDBHelper(RuntimeEnvironment.getApplication(), null, null, 1).insertMap(
            AllMapModel("0", "比奇", "蛇王", 60, 1, SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(target), 1, "本地"))
        // The wait ends 59 s before the stored, second-truncated time. Example: called at
        // 12:00:00.400 with 72, the target is 12:01:12.400, stored as 12:01:12, so the sleep lasts
        // until 12:00:13.000, about 12.6 s. maxOf keeps a time already past from handing
        // Thread.sleep a negative value, which it rejects.
        return { Thread.sleep(maxOf(0, target.time / 1000 * 1000 - 59000 - System.currentTimeMillis())) }
    }

    /**
     * Looks the view up afresh on each call, so after the table is rebuilt it returns the new
     * view, not the old one.
     */
    private fun remaining(activity: MainActivity) = activity.findViewById<TableLayout>(R.id.tableMaps).findViewById<TextView>(5001)

    /**
     * The shadow's milliseconds is the length asked for by the last vibrate call, and 0 when
     * nothing has vibrated.
     */
    private fun vibrator(activity: MainActivity) = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

    /** The ring files the media player started, as the Ringtone of the platform plays them. */
    private fun ringsPlayed(context: Context): List<String> {
        // Filled by the create listener below with every player made from here on; players created
        // earlier are never seen.
        val players = mutableListOf<ShadowMediaPlayer>()
        // A phone rings at some volume; Robolectric starts every stream at 0, where Ringtone stays silent.
        context.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val rings = mapOf(R.raw.ring0 to "ring0", R.raw.ring60 to "ring60", R.raw.ring120 to "ring120",
            R.raw.ring180 to "ring180", R.raw.ring240 to "ring240", R.raw.ring300 to "ring300")
        // Keys each raw ring by the DataSource its android.resource URI yields, the value a shadow
        // player reports as its dataSource once that URI is set.
        val sources = rings.entries.associate { (id, name) ->
            DataSource.toDataSource(context, Uri.parse("android.resource://" + context.packageName + "/" + id)) to name
        }
        // ShadowMediaPlayer refuses a data source it has no MediaInfo for; each ring gets 1000 ms
        // of length and no preparation delay.
        sources.keys.forEach { ShadowMediaPlayer.addMediaInfo(it, ShadowMediaPlayer.MediaInfo(1000, 0)) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // Computed anew on every read, so a list taken before the app starts still shows rings
        // played later.
        return object : AbstractList<String>() {
            /**
             * A finished ring counts as well as one still playing; a player on any other source
             * makes the !! throw.
             */
            val started get() = players.filter { it.state == ShadowMediaPlayer.State.STARTED || it.state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED }.map { sources[it.dataSource]!! }
            override val size get() = started.size
            override fun get(index: Int) = started[index]
        }
    }

    /**
     * The shadow engine never reports its start-up by itself. This calls the newest TextToSpeech's
     * listener with SUCCESS, so it must follow whatever created that engine.
     */
    private fun engineReady() =
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

    @Test
    fun vibratesForTheMinuteMarkReachedEvenWhenNoTickLandsOnIt() {
        prefs().edit().putString("str_tm_mode", "0").putString("str_tm_inter", "0").commit()
        // Taken before startApp while 72 s remain, so the first check sees no vibration yet.
        val at59 = mapRefreshingIn(72)
        val activity = startApp()
        assertEquals(0L, vibrator(activity).milliseconds)
        at59()
        // One second of looper time at 59 s left must give exactly one 1000 ms vibration.
        idleFor(1)
        assertEquals(1000L, vibrator(activity).milliseconds)
    }

    @Test
    fun aSyncDoesNotRepeatTheAlert() {
        prefs().edit().putString("str_tm_mode", "3").putString("str_tm_inter", "1").commit()
        val name = uniqueName("vip")
        // The server raises a user to type 2 only through a paid order, which paidUser creates and
        // closes.
        TestServer.paidUser(name, 2)
        val played = ringsPlayed(RuntimeEnvironment.getApplication())
        val at59 = mapRefreshingIn(72)
        startApp()
        logIn(name)
        at59()
        idleFor(1)
        // A further 21 s of looper time lets later work run; the list must still hold only one
        // ring60.
        idleFor(21)
        assertEquals(listOf("ring60"), played)
        // The server logs the path and its parameters, without pass, in key order, so this prefix
        // matches a download whose only other parameter was user_id.
        assertTrue(TestServer.requests.any { it.startsWith("/api/map/downloadMaps {user_id=${TestServer.userId(name)}}") })
    }

    @Test
    fun noAlertOutsideTheWarningWindow() {
        prefs().edit().putString("str_tm_mode", "0").putString("str_tm_inter", "2").commit()
        mapRefreshingIn(100)
        val activity = startApp()
        idleFor(1)
        assertEquals(0L, vibrator(activity).milliseconds)
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.black), remaining(activity).currentTextColor)
    }

    @Test
    fun speaksTheAlertInChinese() {
        prefs().edit().putString("str_tm_mode", "2").putString("str_tm_inter", "0").commit()
        mapRefreshingIn(10)
        startApp()
        // Called after startApp, so the newest engine is the one created while the app started.
        engineReady()
        // 11 s of looper time passes the refresh time set 10 s ahead.
        idleFor(11)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("比奇  蛇王  已刷新", tts.lastSpokenText)
        assertEquals(Locale.SIMPLIFIED_CHINESE, tts.currentLanguage)
    }

    @Test
    fun switchingTabsStopsTheOldTabsTimers() {
        prefs().edit().putString("str_tm_mode", "0").commit()
        mapRefreshingIn(100)
        val activity = startApp()
        val old = remaining(activity)
        val tabs = activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        // Going to tab 1 and back rebuilds the table, so remaining afterwards finds a view other
        // than old.
        tabs.getTabAt(1)!!.select()
        idle()
        tabs.getTabAt(0)!!.select()
        idleFor(1)
        val shown = old.text.toString()
        // Real time and looper time both pass here, so a countdown still tied to the old view
        // would have changed its text.
        Thread.sleep(2100)
        idleFor(3)
        assertEquals(shown, old.text.toString())
        assertTrue(remaining(activity) !== old && remaining(activity).text.toString() != shown)
    }

    @Test
    fun marksARefreshedMapAndKeepsItByDefault() {
        // Ten minutes past, with no str_ft_inter stored in this test.
        mapRefreshingIn(-600)
        val activity = startApp()
        idleFor(600)
        assertEquals("已刷新", remaining(activity).text.toString())
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.green), remaining(activity).currentTextColor)
    }

    @Test
    fun clearsRefreshedAfterTheMinutesChosenInMapSettings() {
        val activity = startApp()
        shadowOf(activity).clickMenuItem(R.id.action_mapsetting)
        // rb_1 stores the value 2, as the assertion below checks.
        activity.m_SetFTime!!.contentView.findViewById<RadioButton>(R.id.rb_1).performClick()
        activity.m_SetFTime!!.contentView.findViewById<Button>(R.id.btn_ft_goback).performClick()
        assertEquals("2", prefs().getString("str_ft_inter", "0"))
        mapRefreshingIn(-295)
        // The map was inserted after the first activity started, so a second startApp is needed to
        // list it; the stored setting carries over.
        val again = startApp()
        assertEquals("已刷新", remaining(again).text.toString())
        // The sleep takes the refresh to just over 300 s ago (295 + 5.5), and 61 s of looper time
        // follow before the cell must be empty.
        Thread.sleep(5500)
        idleFor(61)
        assertEquals("", remaining(again).text.toString())
    }

    @Test
    fun timerSettingsStoreTheModeAndLocalVoicePlaysTheRecordedRing() {
        val activity = startApp()
        shadowOf(activity).clickMenuItem(R.id.action_timersetting)
        val popup = activity.m_SetTimerMode!!.contentView
        popup.findViewById<RadioButton>(R.id.rb_2).performClick()
        popup.findViewById<RadioButton>(R.id.rb_lvoice).performClick()
        assertEquals("1", prefs().getString("str_tm_mode", ""))
        assertEquals("1", prefs().getString("str_tm_inter", ""))
        popup.findViewById<Button>(R.id.btn_tm_goback).performClick()
        assertFalse(activity.m_SetTimerMode!!.isShowing)
        // Set up between the two startApp calls, so only the second activity's players are
        // recorded.
        val played = ringsPlayed(activity)
        mapRefreshingIn(10)
        val again = startApp()
        idleFor(11)
        assertEquals(listOf("ring0"), played)
        assertEquals("已刷新", remaining(again).text.toString())
    }

    @Test
    fun aiVoiceIsChosenOnceTheSpeechEngineIsReady() {
        val activity = startApp()
        shadowOf(activity).clickMenuItem(R.id.action_timersetting)
        val popup = activity.m_SetTimerMode!!.contentView
        // Clicking rb_vi first makes the rb_aivoice click a change of selection; a RadioButton
        // that is already checked stays checked when clicked.
        popup.findViewById<RadioButton>(R.id.rb_vi).performClick()
        popup.findViewById<RadioButton>(R.id.rb_aivoice).performClick()
        // Before the engine has started the AI choice stores 3; after engineReady the same clicks
        // store 2.
        assertEquals("3", prefs().getString("str_tm_mode", ""))
        engineReady()
        popup.findViewById<RadioButton>(R.id.rb_vi).performClick()
        popup.findViewById<RadioButton>(R.id.rb_aivoice).performClick()
        assertEquals("2", prefs().getString("str_tm_mode", ""))
    }

    @Test
    fun syncSettingIsOnTheMenuAndStoresManual() {
        val activity = startApp()
        shadowOf(activity).clickMenuItem(R.id.action_syssetting)
        activity.m_SetSys!!.contentView.findViewById<RadioButton>(R.id.rb_manul).performClick()
        assertEquals("1", prefs().getString("str_sys_mode", "0"))
        activity.m_SetSys!!.contentView.findViewById<Button>(R.id.btn_sys_goback).performClick()
        assertFalse(activity.m_SetSys!!.isShowing)
    }
}
