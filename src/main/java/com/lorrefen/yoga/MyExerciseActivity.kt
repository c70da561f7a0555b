/*
 * Shows workout history on a calendar. onCreate sets up the action bar, banner and interstitial
 * through AdManager and selects today in single-selection mode. It then loads all saved workout
 * days from DBAdapter and adds a decorator that puts a red dot under each of them.
 */
package com.lorrefen.yoga

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.spans.DotSpan

class MyExerciseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_exercise)

        MainActivity.setUpAction(this, "History", R.drawable.history)
        AdManager.setUpBanner(this)
        AdManager.setUpInterstitialAd(this)

        var calendarView = findViewById<MaterialCalendarView>(R.id.calendar)

        calendarView.selectedDate = CalendarDay.today()

        findViewById<MaterialCalendarView>(R.id.calendar).selectionMode =
                MaterialCalendarView.SELECTION_MODE_SINGLE

        val db = DBAdapter(this)
        // Read only once here, so workouts saved later appear only when the activity is created
        // again.
        var workouts = db.getWorkouts()


        // Mark every day that has a recorded workout with a red dot
        findViewById<MaterialCalendarView>(R.id.calendar).addDecorator(object : DayViewDecorator {
            override fun shouldDecorate(day: CalendarDay?): Boolean {
                // Matches by CalendarDay equality, so any workout on a day marks it, whatever its
                // time and however many there are.
                return workouts.contains(day)
            }

            override fun decorate(view: DayViewFacade?) {
                view?.addSpan(DotSpan(5F, Color.RED))
            }

        })

    }

    override fun onBackPressed() {
        // Uses the interstitial that setUpInterstitialAd assigned in onCreate.
        AdManager.ad.show()
        super.onBackPressed()
    }
}
