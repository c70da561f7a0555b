package com.lorrefen.yoga;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {
    /**
     * JUnit creates a new instance for each test method, so this starts at 0 in every test.
     */
    private int adsClosed;

    @Before
    public void knowTheSounds() {
        // Robolectric's media player shadow needs media info for each data source it is given;
        // this gives every sound a 500 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    private ExerciseActivity start() {
        ExerciseActivity activity = Robolectric.buildActivity(ExerciseActivity.class).setup().get();
        countAdsClosed();
        return activity;
    }

    /** Counts the interstitials that the current screen's ad closes after showing. */
    private void countAdsClosed() {
        AdManager.INSTANCE.getAd().setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                adsClosed++;
            }
        });
    }

    private static void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    private static String text(ExerciseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void runsTheWholeWorkoutWithARestBeforeEachNextExercise() {
        ExerciseActivity activity = start();
        List<String> titles = new ArrayList<>();
        // Samples the title once a second and keeps it only when it differs from the last one
        // kept, so each phase appears once; the 400-step cap ends the loop if the workout never
        // completes.
        for (int i = 0; i < 400 && !titles.contains("Exercise Complete"); i++) {
            String title = text(activity, R.id.action_title);
            if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(title)) titles.add(title);
            seconds(1);
        }
        // Four poses with a rest between each pair and none after the last, then the completion
        // screen.
        assertEquals(Arrays.asList("Mountain Pose", "Rest Time", "Tree Pose", "Rest Time", "Downward Dog",
                "Rest Time", "Child's Pose", "Exercise Complete"), titles);
        assertEquals("MENU", text(activity, R.id.bottom_btn));
        assertEquals("END", text(activity, R.id.txt_msg));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.end_btn).getVisibility());
        // Exactly one interstitial closes over the whole workout, and the only workout saved is
        // today's date.
        assertEquals(1, adsClosed);
        List<CalendarDay> workouts = new DBAdapter(activity).getWorkouts();
        assertEquals(Arrays.asList(CalendarDay.today()), workouts);

        // Set reminder opens DetailActivity in its settings type; the bottom button, now reading
        // MENU, starts MainActivity.
        clickButton(activity, "Set reminder");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.Companion.getTYPE_SETTINGS(), settings.getIntExtra("type", -1));
        activity.findViewById(R.id.bottom_btn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Restart hides the end panel and returns to the first pose; 11 seconds in, the button
        // reads DONE, as in the next test.
        clickButton(activity, "Restart");
        assertEquals(View.GONE, activity.findViewById(R.id.end_btn).getVisibility());
        assertEquals("Mountain Pose", text(activity, R.id.action_title));
        seconds(11);
        assertEquals("DONE", text(activity, R.id.bottom_btn));
    }

    private static void clickButton(ExerciseActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Does a case-insensitive search within the end panel for views whose text contains the
        // label; found.get(0) throws if no button matches.
        activity.findViewById(R.id.end_btn).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void doneEndsTheExerciseAndSkipEndsTheRest() {
        ExerciseActivity activity = start();
        // At 11 seconds the first pose is still running, so DONE ends it early and moves on to the
        // rest.
        seconds(11);
        assertEquals("Mountain Pose", text(activity, R.id.action_title));
        activity.findViewById(R.id.bottom_btn).performClick();
        assertEquals("Rest Time", text(activity, R.id.action_title));
        assertEquals("SKIP", text(activity, R.id.bottom_btn));
        // During the rest the button reads SKIP, and the message names the next pose in capitals
        // over three lines.
        assertEquals("GET READY\nFOR\nTREE POSE", text(activity, R.id.txt_msg));
        activity.findViewById(R.id.bottom_btn).performClick();
        assertEquals("Tree Pose", text(activity, R.id.action_title));
        assertEquals("DONE", text(activity, R.id.bottom_btn));
    }

    @Test
    public void leavingTheScreenStopsTheClock() {
        ActivityController<ExerciseActivity> controller = Robolectric.buildActivity(ExerciseActivity.class).setup();
        // The screen is destroyed 12 seconds in; the bar's value is then taken and must not change
        // over 5 more seconds, which holds only if destroy stops the ticks that move it.
        seconds(12);
        ProgressBar progress = controller.get().findViewById(R.id.time_progress);
        controller.pause().stop().destroy();
        int shown = progress.getProgress();
        seconds(5);
        assertEquals(shown, progress.getProgress());
    }

    @Test
    public void backDuringAWorkoutAsksToStop() {
        ExerciseActivity activity = start();
        seconds(11);
        // Pressing back mid-workout shows a Stop dialog instead of leaving.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Stop", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The negative button closes the dialog and the screen stays; idle lets pending
        // main-looper work finish before the checks.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A second back builds a new dialog, read again as the latest one; its positive button's
        // background is compared with radio_group_back by the resource each drawable was created
        // from, because the drawable objects differ.
        Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(shadowOf(activity.getResources().getDrawable(R.drawable.radio_group_back, null)).getCreatedFromResId(),
                shadowOf(yes.getBackground()).getCreatedFromResId());
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyMarksRecordedDaysOnlyAndShowsAnAdOnBack() throws Exception {
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
        // A workout three days back is stored before the screen opens, so the screen's load can
        // see it.
        new DBAdapter(RuntimeEnvironment.getApplication()).addWorkout(threeDaysAgo.getTimeInMillis());
        MyExerciseActivity activity = Robolectric.buildActivity(MyExerciseActivity.class).setup().get();
        seconds(1);
        countAdsClosed();
        MaterialCalendarView calendar = activity.findViewById(R.id.calendar);
        assertEquals(CalendarDay.today(), calendar.getSelectedDate());
        Field field = MaterialCalendarView.class.getDeclaredField("dayViewDecorators");
        field.setAccessible(true);
        // The calendar's first day decorator, read from its private list, must mark the stored day
        // but not today.
        DayViewDecorator decorator = ((List<DayViewDecorator>) field.get(calendar)).get(0);
        assertTrue(decorator.shouldDecorate(CalendarDay.from(threeDaysAgo)));
        assertFalse(decorator.shouldDecorate(CalendarDay.today()));
        // Back shows the interstitial, whose close arrives on a later looper turn, so a second
        // passes before the count is checked.
        activity.onBackPressed();
        seconds(1);
        assertEquals(1, adsClosed);
    }
}
