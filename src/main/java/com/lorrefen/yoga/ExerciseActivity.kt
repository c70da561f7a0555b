/*
 * Runs a timed workout screen: a get-ready rest, then each exercise's countdown alternating with
 * rests, and finally a completion view. progressRunnable is the only clock, reposting itself on
 * timerHandler every second. count and isRestTime decide whether a finished countdown leads to
 * next() or startRestTime(). The bottom button's text is the state key that bottom_btn_click and
 * onBackPressed switch on, so it must stay in step with the labels set by next(), startRestTime()
 * and restart().
 */
package com.lorrefen.yoga

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lorrefen.yoga.utils.PreferenceManager

import kotlinx.android.synthetic.main.activity_exercise.*

class ExerciseActivity : AppCompatActivity() {

    // Exercise titles read in onCreate; index count - 1 is the exercise being prepared or
    // performed.
    lateinit var exe_names: Array<String>
    lateinit var exe_images: Array<String>
    // Seconds of every rest countdown, including the first get-ready one, read once in onCreate.
    var restTime = 0

    // Seconds per exercise; stays 1 unless setSettings finds a difficulty of 0, 1 or 2.
    var exercise_time = 1
    // Created during construction on the main thread, so its ticks update views on the UI thread.
    var timerHandler = Handler()
    lateinit var player: MediaPlayer
    // True while a rest countdown runs; each phase change must flip it exactly once.
    var isRestTime = true
    // 1-based position of the next exercise to start: 1 means the first get-ready phase, and a
    // value above the exercise count means all are done.
    var count = 1
    var issoundOn = true
    // 50dp in pixels for this display, e.g. 100 at density 2.0.
    var dpTochange = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exercise)
        exe_names = resources.getStringArray(R.array.exe_names)
        exe_images = resources.getStringArray(R.array.images)
        restTime = PreferenceManager.restTime
        seek_progress_count.progressDrawable.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        MainActivity.setUpAction(this, exe_names[count - 1], -1)
        ex_img.setImageBitmap(getFromStreame(this, count - 1))
        // The count bar runs from 0 to the number of exercises; next() sets it to how many have
        // started.
        seek_progress_count.max = exe_names.size
        setSettings()
        AdManager.setUpInterstitialAd(this)
        AdManager.setUpBanner(this)
        dpTochange =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, getResources().displayMetrics)
                .toInt()
        // Fires the button's click handler so the countdown starts without a tap, when the button
        // reads Start.
        bottom_btn.performClick()
    }

    private fun setSettings() {
        val pref = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE)
        // Defaults to 1 when nothing is saved; any value other than 0, 1 or 2 leaves exercise_time
        // unchanged.
        val diff = pref.getInt(getString(R.string.pref_difficulty), 1)
        issoundOn = pref.getBoolean(getString(R.string.pref_sound), true)
        when (diff) {
            1 -> exercise_time = resources.getInteger(R.integer.diff_medium)
            0 -> exercise_time = 20
            2 -> exercise_time = 40
        }
        if (count == 1)
            time_progress.max = restTime
        else
            time_progress.max = exercise_time
    }


    // Starts a rest that previews exercise count - 1, the upcoming one, because next() has already
    // advanced count. It flips isRestTime instead of setting it, so it must be called only from an
    // exercise phase.
    private fun startRestTime() {
        playSounds(R.raw.stop)
        time_progress.progress = 0
        time_progress.max = restTime
        readyMessage()
        time_count_txt.text = (time_progress.max - time_progress.progress).toString()
        ex_img.visibility = View.INVISIBLE
        complete_img.setImageBitmap(getFromStreame(this, count - 1))
        complete_img.visibility = View.VISIBLE
        bottom_btn.setText(R.string.btn_skip)
        isRestTime = !isRestTime
        action_title.text = "Rest Time"
    }

    // Adds one second per run while the bar is below max and reposts itself. With a full bar it
    // ends a rest by calling next(), which posts this runnable again, or ends an exercise by
    // starting a rest and running again at once. E.g. with restTime 10, ten ticks count the
    // display down to 0 and the eleventh run starts the exercise.
    var progressRunnable: Runnable = object : Runnable {
        override fun run() {
            // During the first get-ready phase the button is hidden so it cannot be skipped; this
            // repeats each tick until next() advances count.
            if (count == 1) {
                bottom_btn.visibility = View.INVISIBLE
                ex_img.visibility = View.GONE
                progress_container.visibility = View.VISIBLE
                readyMessage()
                // applicationContext is used because this here is the Runnable, not the activity.
                complete_img.setImageBitmap(getFromStreame(applicationContext, count - 1))
                complete_img.visibility = View.VISIBLE
            } else if (bottom_btn.visibility == View.INVISIBLE) {
                txt_msg.visibility = View.GONE
                bottom_btn.visibility = View.VISIBLE
                ex_img.visibility = View.VISIBLE
            }
            if (time_progress.progress < time_progress.max) {
                setProgress()
                timerHandler.postDelayed(this, 1000)
            } else {
                // next() posts this runnable itself, so no repost happens here.
                if (isRestTime) {
                    next()
                    isRestTime = !isRestTime
                } else {
                    // After the last exercise, flipping to rest makes the immediate run below
                    // reach next(), which shows the completion view.
                    if (count <= exe_images.size) {
                        startRestTime()
                    } else
                        isRestTime = !isRestTime
                    // Runs synchronously, so the new phase's first second is counted in this same
                    // call.
                    this.run()
                }
            }
        }
    }

    companion object {
        // decoded exercise images, cached by position
        var exe_bitmaps = HashMap<Int, Bitmap>()
        /**
         * Decodes from assets only on the first request for a position; the key ignores ctx, so
         * bitmaps stay cached for the whole process. use closes the stream after decoding.
         */
        fun getFromStreame(ctx: Context, pos: Int): Bitmap {
            if (exe_bitmaps.containsKey(pos))
                return exe_bitmaps.get(pos)!!
            val exe_images = ctx.resources.getStringArray(R.array.images)
            val img = ctx.assets.open(exe_images[pos]).use { BitmapFactory.decodeStream(it) }
            exe_bitmaps.put(pos, img)
            return img
        }


    }

    // Callers keep progress below max before calling; the text shows max minus progress.
    fun setProgress() {
        time_progress.progress += 1
        time_count_txt.text = (time_progress.max - time_progress.progress).toString()

    }

    // While exercises remain, starts exercise count - 1 with a fresh exercise_time countdown and
    // posts the tick. Otherwise it records the workout, stops the ticks and lays out the
    // completion view with a Menu button.
    fun next() {
        if (count <= exe_names.size) {
            txt_msg.visibility = View.GONE
            long_txt.visibility = View.GONE
            ex_img.setImageBitmap(getFromStreame(this, count - 1))
            time_progress.progress = 0
            time_progress.max = exercise_time
            seek_progress_count.progress = count
            timerHandler.post(progressRunnable)
            playSounds(R.raw.start)
            complete_img.visibility = View.GONE
            ex_img.visibility = View.VISIBLE
            bottom_btn.setText(R.string.btn_done)
            action_title.text = exe_names[count - 1]
            // Incremented last so the lines above index the exercise starting now.
            count++
        } else {
            AdManager.ad.show()
            action_title.text = "Exercise Complete"
            complete_img.setImageResource(R.drawable.complete)
            timerHandler.removeCallbacks(progressRunnable)
            bottom_btn.setText(R.string.btn_menu)
            // Stores the finish time in milliseconds since the epoch as one completed workout.
            DBAdapter(this).addWorkout(System.currentTimeMillis())
            var prms = long_txt.layoutParams as RelativeLayout.LayoutParams
            prms.addRule(RelativeLayout.ABOVE, R.id.bottom_btn)
            var spString = SpannableString("END")
            spString.setSpan(RelativeSizeSpan(2f), 0, spString.length, 0) // set size
            var spString2 = SpannableString("Congratulations!\nYou have done the workout!")
            // Bolds up to the first '!', i.e. "Congratulations", indexes 0 to 15.
            spString2.setSpan( // for existing SpannableString
                StyleSpan(Typeface.BOLD),
                0,
                spString2.indexOf("!", 0, false),
                0
            )
            showMsg(spString,spString2)
                (complete_img.layoutParams as RelativeLayout.LayoutParams).addRule(
                    RelativeLayout.ABOVE,
                    long_txt.id
                )
                long_txt.visibility = View.VISIBLE
                seek_progress_count.visibility = View.INVISIBLE
                progress_container.visibility = View.GONE
                ex_img.visibility = View.GONE
                complete_img.visibility = View.VISIBLE
                end_btn.visibility = View.VISIBLE
                // player is only initialized once playSounds has run with sound on.
                if (::player.isInitialized) player.stop()
            }
        }

    // With no second text the image is anchored above the timer block; otherwise the second text
    // fills long_txt and image placement is left to the caller.
    private fun showMsg(spString: SpannableString, spString2: SpannableString?) {
        if(txt_msg.visibility==View.GONE)
            txt_msg.visibility = View.VISIBLE
        txt_msg.text = spString
        if(spString2==null) {
            (complete_img.layoutParams as RelativeLayout.LayoutParams).addRule(
                RelativeLayout.ABOVE, progress_container.id
            )
        } else{
            long_txt.text = spString2
            long_txt.visibility = View.VISIBLE
        }
    }

    // Start begins the tick, Done ends an exercise early, Skip ends a rest early, and any other
    // label, Menu after completion, returns to MainActivity, clearing activities above it.
    fun bottom_btn_click(view: View) {
        view as Button
        var btn = view.text.toString()
        when (btn) {
            getString(R.string.btn_start) -> {
                timerHandler.post(progressRunnable)
                progress_container.visibility = View.VISIBLE
                view.setText(R.string.btn_done)
            }
            getString(R.string.btn_done) -> {
                // Removes the pending tick before a phase change so two tick chains never run at
                // once.
                timerHandler.removeCallbacks(progressRunnable)
                // A count above the exercise count means the last exercise was cut short, so
                // completion follows instead of a rest.
                if (count <= exe_names.size) {
                    startRestTime()
                    timerHandler.post(progressRunnable)
                } else
                    next()
            }
            getString(R.string.btn_skip) -> {
                timerHandler.removeCallbacks(progressRunnable)
                // Flips before next(), leaving isRestTime false as the tick does after a rest.
                isRestTime = !isRestTime
                next()
            }
            else -> {
                startActivity(
                    Intent(
                        this@ExerciseActivity,
                        MainActivity::class.java
                    ).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                )
            }
        }
    }

    // Leaves at once when the label is Start or Menu; otherwise only a Yes in the dialog stops the
    // ticks and leaves. Either way the interstitial ad is shown first.
    override fun onBackPressed() {
        if (bottom_btn.text.toString() == getString(R.string.btn_start) || bottom_btn.text.toString() == getString(
                R.string.btn_menu
            )
        ) {
            AdManager.ad.show()
            super.onBackPressed()
            return
        }
        var alert = AlertDialog.Builder(this)
            .setTitle("Stop")
            .setMessage("Do you want to stop workout ?")
            .setPositiveButton(
                "Yes"
            ) { dialog, which ->
                dialog.cancel()
                timerHandler.removeCallbacks(progressRunnable)
                AdManager.ad.show()
                super@ExerciseActivity.onBackPressed()
            }
            .setNegativeButton(
                "No"
            ) { dialog, which ->
                dialog.cancel()
            }.create()
        // The dialog's buttons and title view exist only once it is shown, so styling happens
        // here.
        alert.setOnShowListener {
            var btn = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            btn.setBackgroundResource(R.drawable.radio_group_back)
            (btn.layoutParams as LinearLayout.LayoutParams).setMargins(10, 10, 10, 0)
            btn.setTypeface(null, Typeface.BOLD)
            btn = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
            btn.setBackgroundResource(R.drawable.radio_group_back)
            btn.setTypeface(null, Typeface.BOLD)
            (btn.layoutParams as LinearLayout.LayoutParams).setMargins(10, 10, 10, 0)
            var txt = alert.findViewById<TextView>(R.id.alertTitle)!!
            txt.setTypeface(ResourcesCompat.getFont(this, R.font.common), Typeface.BOLD)
            txt = alert.findViewById<TextView>(android.R.id.message)!!
            txt.typeface = ResourcesCompat.getFont(this, R.font.common)
        }
        alert.show()
    }

    override fun onDestroy() {
        // Stops the tick chain also when the screen goes without the Stop dialog.
        timerHandler.removeCallbacks(progressRunnable)
        super.onDestroy()
    }

    // Opens DetailActivity with the settings type, clearing activities above an existing one in
    // the task.
    fun setReminder(v: View) {
        startActivity(
            Intent(
                this@ExerciseActivity,
                DetailActivity::class.java
            ).putExtra("type", DetailActivity.TYPE_SETTINGS)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
    }

    // Resets count, phase and both bars to their starting values, undoes the completion layout,
    // then relabels the button Start and clicks it so the get-ready countdown begins again.
    fun restart(v: View) {
        count = 1
        action_title.text = exe_names[count - 1]
        end_btn.visibility = View.GONE
        long_txt.visibility = View.GONE
        complete_img.visibility = View.GONE
        isRestTime = true
        time_progress.progress = 0
        time_progress.max = restTime
        seek_progress_count.visibility = View.VISIBLE
        seek_progress_count.progress = 0
        (long_txt.layoutParams as RelativeLayout.LayoutParams).removeRule(RelativeLayout.ABOVE)
        (long_txt.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_VERTICAL)
        bottom_btn.setText(R.string.btn_start)
        bottom_btn.performClick()

    }

    fun playSounds(sound: Int) {
        if (issoundOn) {
            // A new MediaPlayer is created for each sound, and player keeps only the latest one, so
            // the one before is released.
            if (::player.isInitialized) player.release()
            player = MediaPlayer.create(this, sound)
            player.start()
        }

    }


    // For a name "plank" the text is GET READY, FOR, PLANK on three lines; bold and 1.1x size
    // cover indexes 0 to 9, the first line.
    fun readyMessage() {
        var spString = SpannableString("Get ready\nfor\n" + exe_names[count - 1])
        // Upper-casing uses the default locale and yields a plain String, so the spans are added
        // to a new SpannableString.
        val str = spString.toString().toUpperCase()
        spString = SpannableString(str)
        spString.setSpan( // for existing SpannableString
            StyleSpan(Typeface.BOLD),
            0,
            spString.indexOf("\n"),
            0
        )
        spString.setSpan( // for existing SpannableString
            RelativeSizeSpan(1.1f),
            0,
            spString.indexOf("\n"),
            0
        )
        showMsg(spString,null)

    }
}
