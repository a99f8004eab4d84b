/*
 * Builds the main two-tab screen and runs several app-wide tasks from it. In onCreate it asks
 * Google Play for an update, schedules a daily broadcast to AlarmReceiver around noon, saves the
 * launch time in shared preferences, links a ViewPager to a TabLayout with custom tab views, and
 * hides the purchase button once the "rek_off" purchase flag is set. A flexible update is followed
 * by an install-state listener that shows a restart snackbar. onResume checks the update again
 * and, after a short delay, stores the installed version code.
 */
package com.lorvavo.SuteevAppfree

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.lorvavo.SuteevAppfree.adapter.MainTabsAdapter
import com.lorvavo.SuteevAppfree.bill.Billing
import com.lorvavo.SuteevAppfree.service.AlarmReceiver

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class MainTabsActivity : AppCompatActivity() {


    /**
     * Both fields are set in onCreate. The alarm itself is scheduled with a local PendingIntent
     * that is built the same way.
     */
    private var alarmMgr: AlarmManager? = null
    private var alarmIntent: PendingIntent? = null

    companion object {

        /**
         * Passed to startUpdateFlowForResult, so the update flow's result comes back to
         * onActivityResult with this code.
         */
        private const val APP_UPDATE_REQUEST_CODE = 1991

    }
    /**
     * Lazy, so one manager is created on first use in onCreate. That same instance later registers
     * the listener, unregisters it and completes the update.
     */
    private val appUpdateManager: AppUpdateManager by lazy {
        AppUpdateManagerFactory.create(this)
    }

    /**
     * Lazy, so the object that is registered is the same one that can later be unregistered.
     * DOWNLOADED raises the restart snackbar, and INSTALLED removes the listener.
     */
    private val appUpdatedListener: InstallStateUpdatedListener by lazy {
        object : InstallStateUpdatedListener {
            override fun onStateUpdate(state: InstallState) {
                if(state.installStatus() == InstallStatus.DOWNLOADED){
                    popupSnackbarForCompleteUpdate()
                }else if(state.installStatus() == InstallStatus.INSTALLED){
                    // Inside the object expression, this is the listener, not the activity, so the
                    // listener removes itself.
                    appUpdateManager.unregisterListener(this)
                }
            }
        }
    }

    /**
     * Runs asynchronously. The Play task calls back only on success, and only UPDATE_AVAILABLE
     * starts a flow.
     */
    private fun checkForAppUpdate(){
        // Task that delivers the current update info.
        val appUpdateInfo = appUpdateManager.appUpdateInfo

        // Checks that the platform will allow the specified type of update.
        appUpdateInfo.addOnSuccessListener { appUpdateInfo ->

            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE){

                try {
                    // FLEXIBLE wins when both types are allowed. If only IMMEDIATE is allowed,
                    // updateType is IMMEDIATE and no install-state listener is registered.
                    val updateType: Int? = when {
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateType.FLEXIBLE
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
                        else -> null
                    }
                    // A flexible update downloads in the background, so the install-state listener
                    // shows the restart snackbar once it is downloaded.
                    if(updateType == AppUpdateType.FLEXIBLE) appUpdateManager.registerListener(appUpdatedListener)
                    // Opens the Play update screen from this activity. SendIntentException is the
                    // only exception caught here.
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType!!, this, APP_UPDATE_REQUEST_CODE)
                }catch (e: IntentSender.SendIntentException){
                    e.printStackTrace()
                }

            }

        }
    }
    /**
     * Results of the update flow reach this method but are only passed to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Called from the install-state listener and from onResume. The snackbar stays until its
     * action is tapped, and completeUpdate installs the already downloaded flexible update.
     */
    fun popupSnackbarForCompleteUpdate() {
        // Snackbar.make walks up from the bill button to find a parent, so it needs the content
        // view set in onCreate.
        val snackbar = Snackbar.make(
            findViewById(R.id.buttonBill),
            "Обновление было скачано.",
            Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction( "RESTART") {
            appUpdateManager.completeUpdate()
        }
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        snackbar.show()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before every findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_main_tabs)
        checkForAppUpdate()



        // The preference file name comes from a string resource, and onResume opens the same file.
        val PREFERENCES = getString(R.string.suteevpref)
        val prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)



        // The alarm starts at 12:00 today, or tomorrow if noon has already passed, so that it
        // does not fire at once.
        val calendar: Calendar = Calendar.getInstance().apply {
            // Only the hour and minute are changed, so seconds and milliseconds stay at their
            // current values. At 09:30:15 the first trigger is 12:00:15 today.
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, 12)
            set(Calendar.MINUTE, 0)
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DATE, 1)
        }
        alarmMgr = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 and the same receiver intent make this PendingIntent equal to the local
        // one below.
        alarmIntent = Intent(this, AlarmReceiver::class.java).let { intent -> PendingIntent.getBroadcast(this, 0, intent, 0) }
        val editor = prefs.edit()
        // Overwritten on every onCreate with the current epoch milliseconds.
        editor.putLong(getString(R.string.suteevlastrunpref),System.currentTimeMillis())
        editor.apply()
        val alarmIntent: PendingIntent = Intent(this, AlarmReceiver::class.java).let { intent ->
            PendingIntent.getBroadcast(this, 0, intent, 0)

        }
        // An alarm set with an equal PendingIntent replaces the one already scheduled, so each
        // onCreate resets it. RTC_WAKEUP wakes the device, and the inexact timing lets the system
        // shift delivery.
        alarmMgr?.setInexactRepeating(

                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                alarmIntent)

        // Keeps the screen on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val adapter = MainTabsAdapter(supportFragmentManager)
        val viewPager = findViewById<ViewPager>(R.id.viewPagerMain)
        SuteevAppfree.billing.mBillingClient.queryPurchases("rek_off")
        val button = findViewById<Button>(R.id.buttonBill)
        // Starts the purchase flow only while rekOff is false. Every click adds one more listener
        // to Billing.RekOffChange.rekoffListeners.
        button.setOnClickListener (object: View.OnClickListener {
            override fun onClick(v: View) {
                if (!SuteevAppfree.billing.rekOff) {
                    SuteevAppfree.billing.launchBilling("rek_off", this@MainTabsActivity)
                }

                Billing.RekOffChange.rekoffListeners.add(object : Billing.InterfaceRefreshList {
                    override fun refreshListRequest() {
                        if (SuteevAppfree.billing.rekOff) {
                            val button = findViewById<Button>(R.id.buttonBill)
                            button.visibility = View.GONE
                            // The params are assigned back to the view so that the zero margins
                            // are applied.
                            val params = findViewById<View>(R.id.viewPagerMain).layoutParams as ViewGroup.MarginLayoutParams
                            params.setMargins(0, 0, 0, 0)
                            findViewById<View>(R.id.viewPagerMain).layoutParams = params
                        }
                    }
                })


            }
        })
        viewPager.adapter = adapter
        val tabsMain = findViewById<TabLayout>(R.id.tabs)
        // Creates one tab per adapter page, so getTabAt(0) and getTabAt(1) only work after this
        // call. The !! throws if there are fewer than two pages.
        tabsMain.setupWithViewPager(viewPager)

        // With a null root, the layout params of the tabstyle root are ignored.
        val txt1 = layoutInflater.inflate(R.layout.tabstyle, null);
        val tab1Title = txt1.findViewById<TextView>(R.id.title)
        tab1Title.text  = "СКАЗКИ СУТЕЕВА"
        tabsMain.getTabAt(0)!!.setCustomView(txt1)


        val txt2 = layoutInflater.inflate(R.layout.tabstyle, null);
        val tab2Title = txt2.findViewById<TextView>(R.id.title)
        tab2Title.text  = "ЕЩЁ ПРИЛОЖЕНИЯ"
        tabsMain.getTabAt(1)!!.setCustomView(txt2)
        val REK_OFF = getResources().getString(R.string.rek_off)
        // The saved flag, false when missing, overwrites the billing object's rekOff before the
        // check below.
        SuteevAppfree.billing.rekOff = prefs.getBoolean(REK_OFF, false)

        // Hides the button and zeroes the pager margins, the same as the purchase listener does
        // later.
        if (SuteevAppfree.billing.rekOff) {

            val button = findViewById<Button>(R.id.buttonBill)
            button.visibility = View.GONE
            val params = findViewById<View>(R.id.viewPagerMain).layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, 0, 0, 0)
            findViewById<View>(R.id.viewPagerMain).layoutParams = params
        }
        val PREFERENCES_RECK = getString(R.string.prefrek)
        // prefsRec opens the same file as prefs.
        val prefsRec = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)



        val isReck = prefsRec.getBoolean(PREFERENCES, false)
        // Ads load only when the stored flag is false or missing.
        if(!isReck) {SuteevAppfree.iAds.Load(this)}


    }

    /**
     * The update check runs again here, so a download finished while the app was away brings back
     * the snackbar.
     */
    override fun onResume() {
        super.onResume()
        appUpdateManager.appUpdateInfo
                .addOnSuccessListener { appUpdateInfo ->
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        popupSnackbarForCompleteUpdate()
                    }
                    try {
                        // Resumes an immediate update that was already in progress, always as
                        // IMMEDIATE.
                        if(appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS){
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, APP_UPDATE_REQUEST_CODE)
                        }
                    }catch (ex:IntentSender.SendIntentException){
                        ex.printStackTrace()
                    }
                }



        // Each onResume creates a new non-daemon timer thread; its one task cancels it when done.
        val timer = Timer("Version", false)

        // run executes on the timer thread 1500 ms later, not on the UI thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                val PREFERENCES = getString(R.string.suteevpref)
                val prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                val editor = prefs.edit()
                // 0 means no version has been stored yet, so the current one is saved. With 5
                // stored and 7 installed, 7 is saved, and with 7 stored nothing changes.
                val mainversion =  prefs.getInt(getString(R.string.suteevcurverspref), 0)
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                val version = pInfo.versionCode
                when {
                    mainversion == 0 -> {

                        editor.putInt(getString(R.string.suteevcurverspref), version)
                        editor.apply()
                    }
                    mainversion < version -> {
                        runOnUiThread {
                        }
                        editor.putInt(getString(R.string.suteevcurverspref), version)
                        editor.apply()
                    }
                }
                // Cancelling after the single task ends the timer's thread.
                timer.cancel()

            }
        }, 1500)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Leaving this activity in any way, but not a configuration change, opens ExitActivity.
     */
    override fun onDestroy() {

        if (!isChangingConfigurations) startActivity(Intent(this, ExitActivity::class.java))
        super.onDestroy()
    }
    override fun onBackPressed() {
        // super is not called, so back does not finish this activity; it only opens ExitActivity
        // on top.
        startActivity(Intent(this, ExitActivity::class.java))

    }
}
