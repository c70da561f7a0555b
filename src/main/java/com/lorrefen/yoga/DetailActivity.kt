/*
 * One activity serves four screens, chosen by the int "type" extra: settings, a BMI calculator,
 * the exercise list, or the details of one exercise with an optional video. onCreate inflates the
 * chosen layout into the container and then runs that screen's setup method. The settings screen
 * reads and writes SharedPreferences and schedules weekly repeating alarms through AlarmManager,
 * one per checked weekday. prefs and manager are assigned only during settings setup, so
 * setReminder and setDifficulty work only on that screen. hour and min carry the picker's time
 * from setUpSettings into setReminder and setForWeekDays, and mkPlayer exists only once a video
 * has started.
 */
package com.lorrefen.yoga

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import com.google.android.gms.ads.AdView
import com.khizar1556.mkvideoplayer.MKPlayer
import com.lorrefen.yoga.utils.PreferenceManager

import java.util.Calendar

class DetailActivity : AppCompatActivity() {

    /**
     * Holds the inflated screen; the else branch of onCreate never assigns it, so reading it after
     * an unknown type would throw.
     */
    lateinit var view: View
    /**
     * Assigned only in setUpSettings; setReminder, setDifficulty and the settings listeners depend
     * on it.
     */
    lateinit var prefs: SharedPreferences
    lateinit var manager: AlarmManager
    private lateinit var mkPlayer:MKPlayer
    /**
     * Hour in 24-hour form, as HOUR_OF_DAY expects, paired with min below; both are saved by
     * setReminder.
     */
    var hour:Int = 0
    var min:Int = 0
    var cancel:Boolean = false
    /**
     * Comma-terminated day numbers such as "2,4,", rebuilt from scratch on each setReminder call.
     */
    var days:String = ""

    companion object {
        /**
         * Values of the "type" extra; a missing extra defaults to TYPE_SETTINGS.
         */
        val TYPE_BMI:Int = 1
        val TYPE_SETTINGS:Int = 2
        val TYPE_EXE_LIST:Int = 3
        val TYPE_EXE_DETAILS:Int = 4

        /**
         * Index shared by the exe_names and exe_details arrays and the header image lookup.
         */
        val EXTRA_EXE_POS:String = "details_position"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        val container = findViewById<RelativeLayout>(R.id.container)

        // An unknown value reaches the else branch, which sets a title and icon but inflates no
        // screen.
        val type:Int = intent.getIntExtra("type", TYPE_SETTINGS)
        val name:String
        val resId:Int
        when(type){
            TYPE_SETTINGS ->{
                view = LayoutInflater.from(this).inflate(R.layout.settings, container, false)
                container.addView(view)
                setUpSettings()

                name = "Settings"
                resId = R.drawable.settings
            }
            TYPE_BMI -> {
                view = LayoutInflater.from(this).inflate(R.layout.bmi_calculator, container, false)
                resId = R.drawable.bmi
                container.addView(view)
                setBmi()
                name = "calculate bmi"
            }

            TYPE_EXE_LIST ->{
                view = LayoutInflater.from(this).inflate(R.layout.exercise_list, container, false)
                resId = R.drawable.exercises
                container.addView(view)
                setUpList()

                name = "exercise list"
            }

            TYPE_EXE_DETAILS ->{
                view = LayoutInflater.from(this).inflate(R.layout.exercise_details, container, false)
                // The exercise name at the given position is the title; resId is -1 here, while
                // every other branch passes a drawable.
                name = resources.getStringArray(R.array.exe_names)[intent.getIntExtra(EXTRA_EXE_POS, 0)]
                resId = -1
                container.addView(view)
                setUpDetails()
            }
            else ->{
                name = "Settings"
                resId = R.drawable.settings
            }
        }

        // name and resId are vals that every when branch assigns, so both are known by this point.
        MainActivity.setUpAction(this, name, resId)

        // The banner lives in activity_detail itself, so it is set up for every screen type.
        val adView:AdView = findViewById(R.id.adView)
        AdManager.setUpBanner(this, adView)
        AdManager.setUpInterstitialAd(this)
    }

    private fun setBmi(){
        // Switching units relabels the height field: in US mode bmi_height_cm takes feet and the
        // inch field is shown. In metric mode the inch field is hidden and set to "0", so the
        // emptiness check in calculateBmi still passes.
        findViewById<RadioGroup>(R.id.rg_units).setOnCheckedChangeListener(object:RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                if(group.checkedRadioButtonId == R.id.rb_us_unit){
                    findViewById<EditText>(R.id.bmi_height_cm).hint = "Feet"
                    findViewById<TextView>(R.id.lbl_height).text = "Height"
                    findViewById<TextView>(R.id.lbl_weight).text = "Weight(lbs)"
                    findViewById<EditText>(R.id.bmi_height_inch).visibility = View.VISIBLE
                    findViewById<EditText>(R.id.bmi_height_inch).setText(null)

                }else{
                    findViewById<EditText>(R.id.bmi_height_cm).hint = null
                    findViewById<TextView>(R.id.lbl_height).text = "Height(cm)"
                    findViewById<TextView>(R.id.lbl_weight).text = "Weight(kgs)"
                    findViewById<EditText>(R.id.bmi_height_inch).visibility = View.GONE
                    findViewById<EditText>(R.id.bmi_height_inch).setText("0")

                }

                // All inputs and results are cleared, so a number typed for one unit system is
                // never read in the other.
                findViewById<EditText>(R.id.bmi_height_cm).setText(null)
                findViewById<EditText>(R.id.bmi_weight).setText(null)
                findViewById<TextView>(R.id.bmi_result).setText(null)
                findViewById<TextView>(R.id.result_details).setText(null)
            }

        })
    }

    private fun setUpDetails(){
        val detailsPos: Int = intent.getIntExtra(EXTRA_EXE_POS, 0)
        val details = resources.getStringArray(R.array.exe_details)[detailsPos]
        // The extras bundle is read directly, so this screen expects it to be present.
        val vidUrl = intent.extras.getString("vid_url")
        val vidName = intent.extras.getString("vid_name")
        val isFullScreen = intent.extras.getBoolean("isFullScreen")
        findViewById<ImageView>(R.id.exedetail_header).setImageBitmap(ExerciseActivity.getFromStreame(this, detailsPos))
        findViewById<TextView>(R.id.exedetail_text).text = details
        val player:RelativeLayout = findViewById(R.id.app_video_box)
        // A non-empty URL shows the player and hides the header image; otherwise only the image is
        // shown.
        if(vidUrl !=null && vidUrl != ""){
            player.visibility = View.VISIBLE
            playVideo(vidUrl, vidName, isFullScreen)
            findViewById<ImageView>(R.id.exedetail_header).visibility = View.GONE
        }else{
            player.visibility = View.GONE
        }

    }

    /**
     * Builds the player and switches the layout between two states. Landscape makes playLayout
     * fill the parent, moves the banner to adView1 and shrinks the action bar. Portrait restores a
     * fixed height, moves the banner back to adView and uses the larger bar.
     */
    private fun playVideo(vidUrl: String, vidName: String,isFullScreen: Boolean){
        val playLayout = findViewById<FrameLayout>(R.id.playLayout)
        val adView = findViewById<AdView>(R.id.adView)
        val adView1 = findViewById<AdView>(R.id.adView1)
        val action_bar = findViewById<RelativeLayout>(R.id.action_bar)
        val action_title = findViewById<TextView>(R.id.action_title)
        mkPlayer = MKPlayer(this)
        mkPlayer.setDefaultRetryTime(3000)
        mkPlayer.setShowNavIcon(false)
        mkPlayer.play(vidUrl)
        mkPlayer.setTitle(vidName)
        mkPlayer.setShowNavIcon(false)
        // A full-screen start applies the same landscape layout as the else branch of
        // onOrientationChanged, so the two blocks must be changed together.
        if(isFullScreen){
            mkPlayer.toggleFullScreen()
            println(">>>> ori:::: LANDSCAPE")
            playLayout.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            // Assigning the params back is what applies the new height; editing the height field
            // alone does not.
            playLayout.layoutParams = playLayout.layoutParams
            AdManager.setUpBanner(this, adView1)
            adView.destroy()
            adView.visibility = View.GONE
            adView1.visibility = View.VISIBLE
            action_bar.layoutParams.height = resources.getDimension(R.dimen._30sdp).toInt()
            action_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._10sdp))
        }
        mkPlayer.setPlayerCallbacks(object : MKPlayer.playerCallbacks{
            // Skips relative to the current position, in milliseconds: at 12000 this seeks to
            // 17000.
            override fun onNextClick() {
                println(">>>>> current pos 00:::::"+mkPlayer.currentPosition)
                mkPlayer.seekTo(mkPlayer.currentPosition+5000, false)
            }

            override fun onPreviousClick() {
                println(">>>>> current pos 11:::::"+mkPlayer.currentPosition)
                // Near the start the target goes negative: at 3000 the value passed is -2000.
                mkPlayer.seekTo(mkPlayer.currentPosition-5000, false)
            }

            override fun onOrientationChanged(orientation: Int) {
                // Any orientation other than portrait is handled as landscape.
                if(orientation == Configuration.ORIENTATION_PORTRAIT){
                    println(">>>> ori:::: PORTRAIT")
                    playLayout.layoutParams.height = resources.getDimension(R.dimen._200sdp).toInt()
                    playLayout.layoutParams = playLayout.layoutParams
                    AdManager.setUpBanner(this@DetailActivity, adView)
                    adView1.destroy()
                    adView1.visibility = View.GONE
                    adView.visibility = View.VISIBLE
                    action_bar.layoutParams.height = resources.getDimension(R.dimen._45sdp).toInt()
                    action_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._12sdp))
                }else{
                    println(">>>> ori:::: LANDSCAPE")
                    playLayout.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    playLayout.layoutParams = playLayout.layoutParams
                    AdManager.setUpBanner(this@DetailActivity, adView1)
                    adView.destroy()
                    adView.visibility = View.GONE
                    adView1.visibility = View.VISIBLE
                    action_bar.layoutParams.height = resources.getDimension(R.dimen._30sdp).toInt()
                    action_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._10sdp))
                }
            }

        })
    }

    private fun setUpList(){
        val exe_list = findViewById<RecyclerView>(R.id.exe_list)
        // The adapter is built from this activity; the divider draws a line between vertical rows.
        exe_list.adapter = RecyclerAdapter(this)
        exe_list.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun setUpSettings(){
        val difficulty = findViewById<RadioGroup>(R.id.difficulty)
        val sound_switch = findViewById<Switch>(R.id.sound_switch)
        val reminder_time = findViewById<TimePicker>(R.id.reminder_time)
        val week_day_group = findViewById<LinearLayout>(R.id.week_day_group)
        val reminder_switch = findViewById<Switch>(R.id.reminder_switch)
        val reminder_container = findViewById<LinearLayout>(R.id.reminder_container)
        val seekBar = findViewById<SeekBar>(R.id.restTimeSeek)
        val txtRestTimValue = findViewById<TextView>(R.id.txtRestTimValue)

        prefs = this.getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE)
        manager = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager


        // The saved difficulty index, 0 to 2 with 1 as the default, is used directly as a child
        // index of the radio group. The button is checked before the listener is attached, so
        // restoring the value does not write it back.
        val rb:RadioButton = difficulty.getChildAt(prefs.getInt(getString(R.string.pref_difficulty), 1)) as RadioButton
        rb.isChecked = true
        difficulty.setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // The button's label picks the stored index; a label other than these three stores
                // nothing.
                val diff = group!!.findViewById<RadioButton>(checkedId).text.toString()
                when(diff){
                    "Easy" -> setDifficulty(0)
                    "Medium" -> setDifficulty(1)
                    "Hard" -> setDifficulty(2)
                }
            }
        })
        sound_switch.isChecked = prefs.getBoolean(getString(R.string.pref_sound), true)
        sound_switch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(getString(R.string.pref_sound), isChecked).apply()

        }

        val cal = Calendar.getInstance()
        // With no saved reminder, the picker starts at the current time.
        val prefHour = prefs.getInt("pref_hour", cal[Calendar.HOUR_OF_DAY])
        val prefMin = prefs.getInt("pref_minute",  cal[Calendar.MINUTE])
        // The hour and minute setters exist from API 23; older versions use currentHour and
        // currentMinute.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            reminder_time.hour = prefHour
            reminder_time.minute = prefMin
        }else{
            reminder_time.currentHour = prefHour
            reminder_time.currentMinute = prefMin
        }
        // Set reminder uses the shown time until the picker moves.
        hour = prefHour
        min = prefMin

        // Saved as "1,3,5," so the last split element is empty
        val pref_days = prefs.getString(getString(R.string.pref_days), null)
        if(pref_days!=null){
            val days = pref_days.split(",")
            // The loop stops at size-2 to skip that empty element: "1,3,5," splits into four parts
            // and i runs 0..2. Day n checks child n-1.
            for(i in 0..(days.size-2)){
                val chbox = week_day_group.getChildAt(days[i].toInt() - 1) as CheckBox
                chbox.isChecked = true
            }
        }
        // Because this listener is attached before the saved state is restored below, a saved true
        // fires it and shows the container. A saved false leaves the switch unchanged, so the
        // listener does not run.
        reminder_switch.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked){
                reminder_container.visibility = View.VISIBLE
            }else{
                reminder_container.visibility = View.GONE
                // Each saved day is cancelled and unchecked, and the day list is cleared. The
                // switch state is then stored as false again below. The days are read again here,
                // as Set reminder may have saved new ones since the screen opened.
                val pref_days = prefs.getString(getString(R.string.pref_days), null)
                if(pref_days!=null){
                    val days = pref_days.split(",")
                    for(i in 0..(days.size-2)){
                        // Cancellation matches on the same request code and an intent for the same
                        // receiver; extras are not part of PendingIntent matching, so the
                        // extra-less intent here still finds the alarm made in setReminder.
                        manager.cancel(PendingIntent.getBroadcast(this, days[i].toInt(), Intent(this, ReminderBroadcast::class.java), PendingIntent.FLAG_ONE_SHOT))
                        val chbox = week_day_group.getChildAt(days[i].toInt() - 1) as CheckBox
                        chbox.isChecked = false
                    }
                    prefs.edit().putBoolean(getString(R.string.pref_reminder), false).putString(getString(R.string.pref_days), null).apply()
                }
            }
            // Runs after either branch, so the stored flag always follows the switch.
            prefs.edit().putBoolean(getString(R.string.pref_reminder), isChecked).apply()
        }
        reminder_switch.isChecked = prefs.getBoolean(getString(R.string.pref_reminder), false)


        reminder_time.setOnTimeChangedListener { _, hourOfDay, minute ->
            hour = hourOfDay
            min = minute
        }

        // Rest time maps to progress as restTime/10 - 1: 30 seconds gives progress 2. The progress
        // is set before the listener is attached, so restoring it writes nothing.
        seekBar.progress = (PreferenceManager.restTime/10)-1
        txtRestTimValue.text = "${PreferenceManager.restTime} Seconds"
        seekBar.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                println(">>>> seek Changed::::" + progress)
                // Each step is 10 seconds, starting at 10 for progress 0: progress 2 gives
                // (2+1)*10 = 30.
                PreferenceManager.restTime = (progress+1)*10
                txtRestTimValue.text = "${PreferenceManager.restTime} Seconds"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

        })

    }

    /**
     * Marks the reminder as on, then schedules an alarm for each checked weekday and cancels each
     * unchecked one. The day number i+1 serves as the request code and as the Calendar.DAY_OF_WEEK
     * value, where Sunday is 1, so child order must follow that week. With the second and fourth
     * children checked, days becomes "2,4,".
     */
    fun setReminder(view: View){
        val week_day_group = findViewById<LinearLayout>(R.id.week_day_group)
        val intent = Intent(this, ReminderBroadcast::class.java)
        prefs.edit().putBoolean(getString(R.string.pref_reminder), true).apply()
        days = ""
        for(i in 0..(week_day_group.childCount-1)){
            val chbox = week_day_group.getChildAt(i) as CheckBox
                if(chbox.isChecked){
                    days += (i+1).toString()+","
                    // The intent is reused; its "day" extra is overwritten before each
                    // getBroadcast, and distinct request codes keep the pending intents apart.
                    intent.putExtra("day", i+1)
                    val pd = PendingIntent.getBroadcast(this, i+1, intent, PendingIntent.FLAG_ONE_SHOT)
                    setForWeekDays(pd, i+1)
                }else{
                    manager.cancel(PendingIntent.getBroadcast(this, i+1, intent, PendingIntent.FLAG_ONE_SHOT))
                }
        }
        // hour and min hold the picker's time: the shown one, or its last change.
        prefs.edit().putInt("pref_hour", hour).putInt("pref_minute", min).putString(getString(R.string.pref_days), days).apply()
        Toast.makeText(this, "Reminder set", Toast.LENGTH_SHORT).show()
    }

    /**
     * Setting DAY_OF_WEEK moves the calendar to that day within the current week. On a Wednesday
     * at 10:00, day 2 at 08:00 lands on the Monday just past, so the check below pushes it a week
     * ahead.
     */
    fun setForWeekDays(pd:PendingIntent, day:Int){
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_WEEK, day)
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, min)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // A time already past this week first rings next week.
        if(cal.timeInMillis < System.currentTimeMillis())
            cal.add(Calendar.WEEK_OF_YEAR, 1)

        // The alarm repeats every week on that day after the first trigger. RTC alarms do not wake
        // the device.
        manager.setRepeating(AlarmManager.RTC, cal.timeInMillis, AlarmManager.INTERVAL_DAY * 7, pd)

    }

    fun setDifficulty(diff:Int){
        // Stored as the index that setUpSettings later uses to pick the checked radio button.
        prefs.edit().putInt(getString(R.string.pref_difficulty), diff).apply()
    }

    /**
     * Metric BMI is kg/(m*m), written as 10000*kg/(cm*cm): 70 kg and 175 cm give 700000/30625 =
     * 22.86. US BMI is 703*lb/(in*in): 5 ft 9 in is 69 in, and 154 lb gives 108262/4761 = 22.74.
     */
    fun calculateBmi(view: View){
            val bmi_weight = findViewById<EditText>(R.id.bmi_weight)
            val bmi_height_cm = findViewById<EditText>(R.id.bmi_height_cm)
            val bmi_height_inch = findViewById<EditText>(R.id.bmi_height_inch)
            val bmi_result = findViewById<TextView>(R.id.bmi_result)
            val result_details = findViewById<TextView>(R.id.result_details)

            // All three fields must be non-empty; in metric mode the hidden inch field holds "0",
            // so it passes.
            if(TextUtils.isEmpty(bmi_weight.text) || TextUtils.isEmpty(bmi_height_cm.text) || TextUtils.isEmpty(bmi_height_inch.text)){
                Toast.makeText(this, "Invalid Values", Toast.LENGTH_SHORT).show()
            }else{
                    var height:Double
                    var bmiValue:Double
                    var weight:Double = bmi_weight.text.toString().toDouble()
                    height = bmi_height_cm.text.toString().toDouble()
                    val rg:RadioGroup = findViewById(R.id.rg_units)
                    if(rg.checkedRadioButtonId == R.id.rb_us_unit){
                        // feet are converted to inches and the inch field is added
                        bmiValue = 703 * weight / ((height * 12 + bmi_height_inch.text.toString().toDouble()) * (height * 12 + bmi_height_inch.text.toString().toDouble()))
                    }else{
                        bmiValue = 10000 * weight/(height*height)
                    }
                    // The first array element is the label appended to the result; the second is
                    // the advice line.
                    val bmiState = getBmiState(bmiValue)
                    bmi_result.text = "Your BMI\n" + ("%.2f".format(bmiValue)) +"\n"+bmiState[0]
                    result_details.text = bmiState[1]
            }
    }

    /**
     * Ranges share their endpoints, and when takes the first match: 18.5 is Under Weight, 25.0 is
     * Normal and 30.0 is Over Weight. Values above 40, Infinity from a zero height, and NaN all
     * fall to the else branch.
     */
    private fun getBmiState(bmi: Double): Array<String>{
        when{
            bmi<=18.5 -> return arrayOf("Under Weight", "Oops! You really need to take care of yours better! Eat more!")
            bmi in 18.5..25.0 -> return arrayOf("Normal", "Congratulations! You are in a good shape!")
            bmi in 25.0..30.0 -> return arrayOf("Over Weight", "Oops! You really need to take care of yourself! Workout maybe!")
            bmi in 30.0..35.0 -> return arrayOf("Obese", "Oops! You really need to take care of yourself! Workout maybe!")
            bmi in 35.0..40.0 -> return arrayOf("Severely Obese", "OMG! You are in a very dangerous condition! Act now!")
            else -> return arrayOf("Very Severely Obese", "OMG! You are in a very dangerous condition! Act now!")
        }
    }

    override fun onBackPressed() {
        // AdManager is told first, then the player is released if a video was started.
        AdManager.onBackPress()
        if(this::mkPlayer.isInitialized)
            mkPlayer.onDestroy()
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Releases the player also when the screen is left other than by back.
        if(this::mkPlayer.isInitialized)
            mkPlayer.onDestroy()
        super.onDestroy()
    }
}
