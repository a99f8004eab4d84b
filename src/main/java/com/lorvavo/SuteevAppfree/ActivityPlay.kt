/*
 * Plays the app's bundled mp3 tracks in a swipeable pager, either the full list or a favourites
 * subset, depending on the "razd" extra. onCreate builds the parallel lists items and titles and
 * resolves the starting index into the shared position_gl. It then wires the buttons, the popup
 * track list and the seek bar. Every way of changing track (swipe, next, previous, popup) updates
 * position_gl and, while nowPlaying is true, calls play(). play() builds a new MediaPlayer and,
 * once the track is prepared, starts it, restarts the seek bar updater, moves the pager, posts a
 * notification and saves the index for the section.
 */
package com.lorvavo.SuteevAppfree

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RemoteViews
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.get
import androidx.viewpager.widget.ViewPager

import com.lorvavo.SuteevAppFree.ads.BannerAds
import com.lorvavo.SuteevAppfree.adapter.PlayListFragmentAdapter
import com.lorvavo.SuteevAppfree.helper.ZoomOutPageTransformer

class ActivityPlay : AppCompatActivity(),
    ViewPager.OnPageChangeListener {
    /**
     * Handler() binds to the looper of the thread that constructs the activity, so the seek bar
     * runnable posted through it runs on that thread.
     */
    private var handler: Handler = Handler()
    private lateinit var runnable: Runnable
    var activity_context: AppCompatActivity = AppCompatActivity()
    /**
     * play() and the completion listener replace this reference with a fresh MediaPlayer, so every
     * other method acts on whichever instance is current at call time.
     */
    var player: MediaPlayer = MediaPlayer()
    /**
     * nowPlaying stays true across track changes, so navigation keeps playing. pause is set only
     * by the play button's pause branch. When both are false, nothing has started yet, and the
     * next tap calls play().
     */
    var nowPlaying = false
    private var pause = false
    lateinit var pref: SharedPreferences
    /**
     * positionPref maps a section name to the last index that actually started playing there.
     */
    lateinit var positionPref: SharedPreferences
    private var razdel:String = ""
    /**
     * items and titles are parallel: the same index gives one track's text and its title.
     * All_titles is the full title array, used to map a title back to its asset file number.
     */
    private var items: MutableList<String> = ArrayList()
    private var titles:MutableList<String> = ArrayList()
    private var All_titles: MutableList<String> = ArrayList()

    companion object {
        // Kept in the companion object, so the current index outlives this activity instance and
        // is shared by every instance in the process.
        var position_gl: Int = 0
    }

    public override fun onPause() {
        super.onPause()

    }

    public override fun onResume() {
        super.onResume()
        if (player!=null){
            // If audio kept playing while the activity was in the background, the pause icon and
            // the once-a-second seek updater are restored.
            if (player.isPlaying){
                nowPlaying=true
                findViewById<ImageView>(R.id.buttonPlay).setImageResource(R.drawable.player_pause)
                initializeSeekBar()
            }
        }
    }

    public override fun onStop() {
        super.onStop()

    }

    public override fun onDestroy() {
        super.onDestroy()
        // Destroyed without the back button (rotation, or by the system): nothing may go on
        // playing or updating the seek bar for a screen that is gone.
        handler.removeCallbacksAndMessages(null)
        player.release()
    }

    override fun onBackPressed() {
        if (player != null) {
            // The updater is removed before the player is released, so the runnable does not query
            // a released player after the user leaves.
            if (::runnable.isInitialized) handler.removeCallbacks(runnable)
            player.stop()
            player.reset()
            player.release()
        }

        SuteevAppfree.iAds.Show(this)
        super.onBackPressed()
    }
    /**
     * Swiping to a page makes that page the current track, and while playback is on, its audio
     * starts at once.
     */
    override fun onPageSelected(position: Int) {
        position_gl=position
        if (position_gl > items.size) {
            position_gl = 0
        }
        if (nowPlaying) play()
        prepareDots()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SuteevAppfree.iAds.Show(this)
        pref = getSharedPreferences(getString(R.string.suteevpref), Context.MODE_PRIVATE)
        positionPref = getSharedPreferences(getString(R.string.position), Context.MODE_PRIVATE)
        activity_context = this
        // A missing extra becomes the string "null" through toString(). Only "audio" selects the
        // full list; any other value, "null" included, selects favourites.
        razdel = intent.getStringExtra("razd").toString() // раздел

        // A nonzero "pos" from the notification intent wins. A value of 0 falls back to the index
        // saved for the section, so reopening at track 0 uses the saved value instead.
        val posRec = intent.getIntExtra("pos",0) //пришла позиция из notification для возобновления
        if (posRec !=0) position_gl=posRec
        else {
            try {
                position_gl=positionPref.getInt(razdel,0)
            }catch (e: Exception){position_gl=0}
        }
        val res = resources
        player.stop()


        when (razdel){
            "audio" -> {
                // Both arrays are loaded whole, so in this section items, titles and All_titles
                // share one order.
                val texts = res.getStringArray(R.array.texts)
                val titlesa = res.getStringArray(R.array.items)
                All_titles.addAll(titlesa)
                items = ArrayList()
                items.addAll(texts)
                titles = ArrayList()
                titles.addAll(titlesa.toList())
                setContentView(R.layout.layout_play)
            }
            else -> {
                var s: String?
                try {
                    s = pref.getString("favs", "")
                } catch (e: Exception){
                    s=""
                }
                // favs holds semicolon-separated indices into the full arrays. For example, "3;7;"
                // splits into "3", "7" and "", the empty piece is skipped, and two favourites load
                // in stored order.
                val fav=s.toString().split(";").toMutableList()
                val texts = res.getStringArray(resources.getIdentifier("texts", "array", this.packageName))
                val titlesa = res.getStringArray(resources.getIdentifier("items", "array", this.packageName))
                All_titles.addAll(titlesa)
                items = ArrayList()
                titles = ArrayList()
                for (r in fav) {
                    if (r!=""){
                        items.add(texts[r.toInt()])
                        titles.add(titlesa[r.toInt()])
                    }
                }
                // With no favourites, only the empty layout is shown and setup ends here, so no
                // pager or control is wired.
                if (titles.size==0){
                    setContentView(R.layout.nofavs)
                    return
                }
                setContentView(R.layout.layout_play)

            }

        }
        // A saved or sent position past the end (favourites removed since) starts over at 0.
        if (position_gl >= titles.size) position_gl = 0


        window.setFlags(32768, 536870912)
        // The adapter gets the same parallel lists, so page i shows titles[i] and items[i].
        val adapter = PlayListFragmentAdapter(supportFragmentManager, this,items,titles,razdel)
        findViewById<ViewPager>(R.id.viewPagerImages).adapter = adapter

        prepareDots()  //индикатор
        findViewById<ViewPager>(R.id.viewPagerImages).addOnPageChangeListener(this)
        findViewById<ViewPager>(R.id.viewPagerImages).setPageTransformer(true, ZoomOutPageTransformer())  // эффекты внутри viewpager

        changebackground() //  текущий индекс передается сразу

        findViewById<ImageView>(R.id.next).setOnClickListener {
            nextplay()
            changebackground()
        }

        findViewById<ImageView>(R.id.prev).setOnClickListener {
            prevplay()
            changebackground()
        }
        // The pager keeps only nearby pages as children, so the child showing the current title is
        // looked for at index 0, then 1, otherwise 2 is used. That child then switches between its
        // text and its image.
        findViewById<ImageView>(R.id.buttonText).setOnClickListener{
            // ищем среди дочерних view страницу с текущим заголовком
            var index:Int =1
            if (findViewById<ViewPager>(R.id.viewPagerImages)[0].findViewById<TextView>(R.id.titleSong).text==titles[position_gl]) index=0
            else if (findViewById<ViewPager>(R.id.viewPagerImages).childCount>1){
                if (findViewById<ViewPager>(R.id.viewPagerImages)[1].findViewById<TextView>(R.id.titleSong).text==titles[position_gl]) index=1
                else index = 2
            } else index = 2

            if (findViewById<ViewPager>(R.id.viewPagerImages)[index].findViewById<ScrollView>(R.id.textScroll).visibility==View.VISIBLE){
                findViewById<ViewPager>(R.id.viewPagerImages)[index].findViewById<ScrollView>(R.id.textScroll).visibility=View.GONE
                findViewById<ViewPager>(R.id.viewPagerImages)[index].findViewById<ImageView>(R.id.imgViewGallery).visibility=View.VISIBLE

            }
            else{
                findViewById<ViewPager>(R.id.viewPagerImages)[index].findViewById<ScrollView>(R.id.textScroll).visibility=View.VISIBLE
                findViewById<ViewPager>(R.id.viewPagerImages)[index].findViewById<ImageView>(R.id.imgViewGallery).visibility=View.GONE
            }
        }
        // There are three cases: paused resumes the same player at its position, playing pauses
        // it, and idle starts the current track from scratch through play().
        findViewById<ImageView>(R.id.buttonPlay).setOnClickListener {
            if (pause) {
                pause=false
                nowPlaying = true
                player.start()
                findViewById<ImageView>(R.id.buttonPlay).setImageResource(R.drawable.player_pause)
            }
            else if (nowPlaying) {
                nowPlaying = false
                pause=true
                player.pause()
                findViewById<ImageView>(R.id.buttonPlay).setImageResource(R.drawable.player_play)
            }
            else {
                pause=false
                nowPlaying = true
                play()
                findViewById<ImageView>(R.id.buttonPlay).setImageResource(R.drawable.player_pause)
            }
        }
        findViewById<ImageView>(R.id.buttonList).setOnClickListener { view ->
            val wrapper = ContextThemeWrapper(this, R.style.ToolbarTheme)
            val popupMenu = PopupMenu(wrapper, findViewById<ImageView>(R.id.buttonList))
            popupMenu.inflate(R.menu.popup_menu_empty)
            // Menu item ids are the track indices 0 to size-1, so a chosen item maps straight to
            // position_gl. When nothing is playing, choosing only moves the pager.
            for (i in 1 .. items.size) {
                popupMenu.menu.add(0,i-1,0,titles[i-1])
            }
            popupMenu.setOnMenuItemClickListener { item ->
                position_gl = item.itemId
                if (nowPlaying) play()
                else changebackground()
                false
            }
            popupMenu.show()
        }
        findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        // Seek bar units are whole seconds, so progress is converted to
                        // milliseconds; for example, 75 seeks to 75000 ms.
                        player.seekTo(progress*1000)
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            }
        )
        if (SuteevAppfree.billing.rekOff){
            val lLp = findViewById<LinearLayout>(R.id.linearLayout1).layoutParams as ViewGroup.MarginLayoutParams //апдейт отступов
            lLp.setMargins(0, 0, 0, 80)
            findViewById<LinearLayout>(R.id.linearLayout1).layoutParams = lLp //apply
        }
        BannerAds().showBanner(this,this, R.id.adView)  //вызов рекламы

        initializeSeekBar()
        SuteevAppfree.iAds.Show(this)




    }


    private fun initializeSeekBar() {
        // The maximum is the track length in whole seconds. It is set again each time a track is
        // prepared, because play() calls this from its prepared listener.
        findViewById<SeekBar>(R.id.seek_bar).max = getSeconds(player)


        // The runnable reschedules itself every second until onBackPressed or onDestroy removes
        // it. Each call to this method replaces the reference, so callbacks posted earlier keep
        // running.
        runnable = Runnable {
            findViewById<SeekBar>(R.id.seek_bar).progress = getCurrentSeconds(player)
            handler.postDelayed(runnable, 1000)
        }
        handler.postDelayed(runnable, 1000)

    }
    /**
     * Integer division truncates; for example, a duration of 125900 ms gives 125.
     */
    fun getSeconds(player: MediaPlayer): Int {
        return player.duration / 1000
    }
    fun getCurrentSeconds(player: MediaPlayer):Int{
        return player.currentPosition / 1000
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.popup_menu_empty, menu)
        return true
    }

    /**
     * Rebuilds the indicator from scratch on every call: one dot per item, with the dot at
     * position_gl drawn active.
     */
    private fun prepareDots() {
        val dotsLayout = findViewById<LinearLayout>(R.id.dotsContainer)
        // если ранее заполняли индикатор - удаляем предыдущие настройки
        if (dotsLayout.childCount > 0) dotsLayout.removeAllViews()
        // в цикле проходим и устанавливаем форму неактивной/активной страницы
        val ivArr: MutableList<ImageView> = ArrayList()
        for (i in 0 until items.size) {
            ivArr.add(ImageView(this))
            if (i == position_gl) ivArr[i].setImageResource(R.drawable.active_dot) else ivArr[i].setImageResource(R.drawable.inactive_dot)
            val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(1, 0, 0, 0)
            dotsLayout.addView(ivArr[i], params)
        }
    }

    /**
     * Each call discards the old player and builds a new one, because a released MediaPlayer
     * cannot be reused. Errors from reset/release on an already released instance are ignored.
     */
    fun play(){
        try
        {
            player.reset()
            player.release()
        }
        catch (e:Exception){}
        player=MediaPlayer()

        player.isLooping=false  // не зацикливать

        // Returning false reports the error as unhandled. MediaPlayer then calls the completion
        // listener, which moves on to the next track while playing.
        player.setOnErrorListener { mp, what, extra ->
            false
        }
        // On completion the playback notification (id 1234) is cancelled, the finished player is
        // released and a new player is created. The next track is started only while nowPlaying
        // is true, so a paused player does not advance.
        player.setOnCompletionListener {
            try {
                val notificationManager =getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(1234)
                player.stop()
                player.reset()
                player.release()
            }
            catch (e:Exception){}

            player=MediaPlayer()
            if (nowPlaying) nextplay()
        }

        // The file name is the title's index in the full list plus one. For example, a favourite
        // whose title sits at index 4 of All_titles opens "5.mp3", so favourites still reach their
        // own files.
        val afsd = assets.openFd((All_titles.indexOf(titles[position_gl])+1).toString()+".mp3")
        player.setDataSource(afsd.fileDescriptor, afsd.startOffset, afsd.length) //.. и из ассетов
        afsd.close()
        player.isLooping = false
        // prepareAsync returns at once, so all work that needs a ready track runs here. A failing
        // notification is swallowed so playback still starts, and the index is saved only after a
        // track has really started.
        player.setOnPreparedListener {
            player.start()
            initializeSeekBar()
            changebackground()
            try {
                notifySuteev()
            }
            catch (e:Exception){}
            val editor=positionPref.edit()
            editor.putInt(razdel,position_gl)
            editor.apply()
        }

        player.prepareAsync()
    }
    fun nextplay(){
        try {player.stop()}
        catch (e:Exception){}
        // Wraps forward: with 5 items, index 4 becomes 0.
        if (position_gl == items.size - 1) position_gl = 0 else position_gl++  //переключалка
        if (nowPlaying)play()  // если уже играет то запустим новую песню
        prepareDots()  // вот тут индикатор переключаем
    }
    fun prevplay(){
        // Wraps backward: index 0 becomes items.size - 1, for example 4 with 5 items.
        if (position_gl != 0) { //переключалка
            position_gl--
        } else {
            position_gl = items.size - 1
        }
        changebackground()
        if (nowPlaying)play()
    }

    fun changebackground() {
        // When the item actually changes, setCurrentItem reports the new page to onPageSelected,
        // which redraws the dots.
        findViewById<ViewPager>(R.id.viewPagerImages).setCurrentItem(position_gl)
    }
    fun notificate(){

        // уведомление
        val intentt = Intent(this, ActivityPlay::class.java)
        intentt.putExtra("pos", position_gl)
        val pintentt = PendingIntent.getActivity(this, 0, intentt, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationBuilder = NotificationCompat.Builder(this,
            getString(R.string.channel_name))
                .setSmallIcon(R.drawable.icon_main)
                .setContentTitle("Агния Барто")
                .setContentText(titles[position_gl])
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pintentt)

        with(NotificationManagerCompat.from(this)) {
            notify(1000, notificationBuilder.build())
        }
    }
    fun notifySuteev(){
        // Both extras are sent, so a tap reopens the same section at the same track.
        val intentt = Intent(this, ActivityPlay::class.java)
        intentt.putExtra("razd",razdel)
        intentt.putExtra("pos",position_gl)
        val pintentt = PendingIntent.getActivity(this, 0, intentt, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notificationBuilder: NotificationCompat.Builder
        val notificationManager =getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val contentView = RemoteViews(packageName,
            R.layout.notification_small)
        contentView.setTextViewText(R.id.textView, "Сутеев - "+ titles[position_gl])
        contentView.setOnClickPendingIntent(R.id.notifLayout, pintentt)
        // The channel is used on API 26 and later. Creating a channel whose id already exists
        // leaves it in place, so calling this for every track is harmless.
        val CHANNEL_ID = "com.barto.lorvavo"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "Сказки Сутеева"
            val description = ""
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            mChannel.description = description
            mChannel.enableVibration(false)
            notificationManager.createNotificationChannel(mChannel)
            notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setCustomContentView(contentView)
                    .setSmallIcon(R.drawable.icon_main)
                    .setContentIntent(pintentt)
                    .setContentTitle("Агния Барто")
                    .setContentText(titles[position_gl])
        }
        else {
            notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_main)
                    .setCustomContentView(contentView)
                    .setContentIntent(pintentt)
                    .setContentTitle("Сутеев")
                    .setContentText(titles[position_gl])
        }
        // Id 1234 matches the cancel in the completion listener, and each new track replaces the
        // previous notification instead of adding one.
        notificationManager.notify(1234, notificationBuilder.build())

    }


}
