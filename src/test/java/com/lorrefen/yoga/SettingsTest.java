/*
 * Robolectric tests for DetailActivity in its BMI and settings modes, chosen by the 'type' extra.
 * They also check what ExerciseActivity and ReminderBroadcast read back. Settings and reminder
 * days go through shared preferences, so a second activity instance or another screen sees what
 * the first saved. Alarms and notifications are checked through Robolectric's shadow managers.
 */
package com.lorrefen.yoga;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new activity, so any state it shows must come from preferences.
     */
    private DetailActivity open(int type) {
        return Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("type", type)).setup().get();
    }

    private static String text(DetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void enter(DetailActivity activity, String cm, String inch, String weight) {
        ((EditText) activity.findViewById(R.id.bmi_height_cm)).setText(cm);
        ((EditText) activity.findViewById(R.id.bmi_height_inch)).setText(inch);
        ((EditText) activity.findViewById(R.id.bmi_weight)).setText(weight);
        click(activity, "Calculate");
    }

    /**
     * Clicks the last view showing the label, passing over any earlier title or label with the
     * same text.
     */
    private static void click(DetailActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
    }

    @Test
    public void calculatesBmiInBothUnits() {
        DetailActivity activity = open(DetailActivity.Companion.getTYPE_BMI());
        // Metric: 70 / 1.75² = 22.857, shown as 22.86, in the Normal range.
        enter(activity, "175", "0", "70");
        assertEquals("Your BMI\n22.86\nNormal", text(activity, R.id.bmi_result));

        ((RadioButton) activity.findViewById(R.id.rb_us_unit)).setChecked(true);
        assertEquals("Weight(lbs)", text(activity, R.id.lbl_weight));
        assertEquals("", text(activity, R.id.bmi_height_cm));
        assertEquals("", text(activity, R.id.bmi_result));
        // US units: 5 ft 9 in is 69 in, and 703 × 220 / 69² = 154660 / 4761 = 32.48, in the Obese
        // range.
        enter(activity, "5", "9", "220");
        assertEquals("Your BMI\n32.48\nObese", text(activity, R.id.bmi_result));

        ((EditText) activity.findViewById(R.id.bmi_weight)).setText("");
        click(activity, "Calculate");
        assertEquals("Invalid Values", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesSettingsAndShowsThemAgainAndTheWorkoutReadsThem() {
        DetailActivity activity = open(DetailActivity.Companion.getTYPE_SETTINGS());
        RadioGroup difficulty = activity.findViewById(R.id.difficulty);
        // Child 1 is checked before anything has been saved.
        assertTrue(((RadioButton) difficulty.getChildAt(1)).isChecked());
        ((RadioButton) difficulty.getChildAt(2)).setChecked(true);
        ((Switch) activity.findViewById(R.id.sound_switch)).setChecked(false);
        ((SeekBar) activity.findViewById(R.id.restTimeSeek)).setProgress(2);
        assertEquals("30 Seconds", text(activity, R.id.txtRestTimValue));

        activity = open(DetailActivity.Companion.getTYPE_SETTINGS());
        assertTrue(((RadioButton) ((RadioGroup) activity.findViewById(R.id.difficulty)).getChildAt(2)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.sound_switch)).isChecked());
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.restTimeSeek)).getProgress());
        assertEquals("30 Seconds", text(activity, R.id.txtRestTimValue));

        ExerciseActivity workout = Robolectric.buildActivity(ExerciseActivity.class).setup().get();
        assertEquals(30, ((ProgressBar) workout.findViewById(R.id.time_progress)).getMax());
        // Difficulty child 2, chosen above, gives 40-second exercises.
        assertEquals(40, workout.getExercise_time());
        assertFalse(workout.getIssoundOn());
    }

    @Test
    public void setReminderSchedulesWeeklyAlarmsAtTheShownTimeAndSwitchingOffCancelsThem() {
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.pref_name), Context.MODE_PRIVATE);
        // The time is saved before opening, so the shown time and the alarms use 7:30.
        prefs.edit().putInt("pref_hour", 7).putInt("pref_minute", 30).commit();
        DetailActivity activity = open(DetailActivity.Companion.getTYPE_SETTINGS());
        Switch reminder = activity.findViewById(R.id.reminder_switch);
        reminder.setChecked(true);
        LinearLayout days = activity.findViewById(R.id.week_day_group);
        ((CheckBox) days.getChildAt(0)).setChecked(true);
        ((CheckBox) days.getChildAt(3)).setChecked(true);
        click(activity, "Set reminder");

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ScheduledAlarm alarm : scheduled) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, at.get(Calendar.MINUTE));
            // Each alarm repeats weekly and first fires within the next seven days.
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
            long fromNow = alarm.getTriggerAtMs() - System.currentTimeMillis();
            assertTrue(fromNow > 0 && fromNow <= AlarmManager.INTERVAL_DAY * 7);
        }
        assertEquals("1,4,", prefs.getString(app.getString(R.string.pref_days), null));
        assertEquals(7, prefs.getInt("pref_hour", -1));

        // Turning the switch off cancels both alarms, unchecks the days and removes the stored
        // days.
        reminder.setChecked(false);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(((CheckBox) days.getChildAt(0)).isChecked());
        assertNull(prefs.getString(app.getString(R.string.pref_days), null));
    }

    @Test
    public void reminderPostsANotificationThatOpensTheApp() {
        // onReceive is called directly; it does not read the intent's contents.
        new ReminderBroadcast().onReceive(app, new Intent(app, ReminderBroadcast.class));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // One channel exists only on API 26 and later, where onReceive creates it.
        assertEquals(1, manager.getNotificationChannels().size());
        // The content intent's saved intent reveals which screen a tap opens.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
