package com.lorrefen.yoga;

import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.PlayStoreBillingService;
import com.google.android.gms.ads.AdView;
import com.khizar1556.mkvideoplayer.MKPlayer;
import com.lorrefen.yoga.models.VideoDetailModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;

import videos.VideosServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    @Test
    public void fillsTheVideoListFromTheServer() throws Exception {
        // The list is static, so it is emptied first to drop entries that an earlier test in the
        // same run may have left.
        MainActivity.Companion.getVideosList().clear();
        Device.installPlayStore(new PlayStoreBillingService());
        VideosServer server = Device.startVideosServer();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The test waits for the list to arrive before stopping the server, since stopping first
        // could cut off a request still in flight.
        Device.awaitVideos();
        server.stop();
        ArrayList<VideoDetailModel> videos = MainActivity.Companion.getVideosList();
        // The count, the first id and its address come from the list the server replied with; that
        // address points at the videos' host, not at the local server.
        assertEquals(3, videos.size());
        assertEquals("mountain_pose", videos.get(0).videoId);
        assertEquals("https://www.yoga-videos.example/daily_yoga/video/mountain_pose.mp4", videos.get(0).videoUrl);
    }

    /**
     * Holds the controller from the last open call, so a test can later drive that same activity
     * through pause, stop and destroy.
     */
    private static ActivityController<DetailActivity> controller;

    private static DetailActivity open(Intent intent) {
        controller = Robolectric.buildActivity(DetailActivity.class, intent).setup().visible();
        return controller.get();
    }

    /**
     * Only mountain_pose has a video, so row 0 (Mountain Pose) should show the play badge and
     * offer Play now, while row 1 should do neither.
     */
    @Test
    public void listBadgesOnlyExercisesWithVideosAndOpensTheirDetails() throws Exception {
        VideoDetailModel video = new VideoDetailModel();
        video.videoId = "mountain_pose";
        video.videoUrl = "https://videos.example/mountain.mp4";
        MainActivity.Companion.getVideosList().clear();
        MainActivity.Companion.getVideosList().add(video);
        DetailActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("type", DetailActivity.Companion.getTYPE_EXE_LIST()));
        RecyclerView list = activity.findViewById(R.id.exe_list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imgPlay).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.imgPlay).getVisibility());

        // Tapping a row without a video still opens the detail screen, with position 1, no vid_url
        // and isFullScreen true.
        list.getChildAt(1).findViewById(R.id.mainLayout).performClick();
        // getNextStartedActivity returns and removes the oldest started intent, so each call here
        // picks up the one started by the click just before it.
        Intent row = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, row.getIntExtra(DetailActivity.Companion.getEXTRA_EXE_POS(), -1));
        assertNull(row.getStringExtra("vid_url"));
        assertTrue(row.getBooleanExtra("isFullScreen", false));

        // On the row without a video the menu hides Play now; the menu is read right after each
        // click, because the next click replaces it.
        list.getChildAt(1).findViewById(R.id.txtMoreOption).performClick();
        assertFalse(popup(list).getMenu().findItem(R.id.playNow).isVisible());
        list.getChildAt(0).findViewById(R.id.txtMoreOption).performClick();
        PopupMenu popup = popup(list);
        assertTrue(popup.getMenu().findItem(R.id.playNow).isVisible());
        // View details sends the video's URL and the row's display name with isFullScreen false,
        // while Play now on the same menu sends true.
        popup.getMenu().performIdentifierAction(R.id.viewDetail, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://videos.example/mountain.mp4", detail.getStringExtra("vid_url"));
        assertEquals("Mountain Pose", detail.getStringExtra("vid_name"));
        assertFalse(detail.getBooleanExtra("isFullScreen", true));
        popup.getMenu().performIdentifierAction(R.id.playNow, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("isFullScreen", false));
    }

    /**
     * Reads the adapter's private popup field, which holds the menu built by the most recent More
     * click, so it must be called after that click.
     */
    private static PopupMenu popup(RecyclerView list) throws Exception {
        Field field = RecyclerAdapter.class.getDeclaredField("popup");
        field.setAccessible(true);
        return (PopupMenu) field.get(list.getAdapter());
    }

    /**
     * Builds a detail intent for exercise 2; url may be null to take the branch with no video.
     */
    private static Intent details(String url, boolean fullScreen) {
        return new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("type", DetailActivity.Companion.getTYPE_EXE_DETAILS())
                .putExtra(DetailActivity.Companion.getEXTRA_EXE_POS(), 2)
                .putExtra("vid_url", url).putExtra("vid_name", "Downward Dog").putExtra("isFullScreen", fullScreen);
    }

    @Test
    public void detailsWithAVideoPlayItInFullScreen() throws Exception {
        // With a URL, the video box replaces the image header and the player gets the URL and
        // title; the upper banner hides, and the lower one shows the stub's Ad text, which only
        // loadAd sets.
        DetailActivity activity = open(details("https://videos.example/dog.mp4", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_video_box).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.exedetail_header).getVisibility());
        Field field = DetailActivity.class.getDeclaredField("mkPlayer");
        field.setAccessible(true);
        MKPlayer player = (MKPlayer) field.get(activity);
        assertEquals("https://videos.example/dog.mp4", player.getUrl());
        assertEquals("Downward Dog", player.getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView1).getVisibility());
        assertEquals("Ad", ((AdView) activity.findViewById(R.id.adView1)).getText().toString());
        RelativeLayout bar = activity.findViewById(R.id.action_bar);
        // The action bar's height must equal the _30sdp dimension, compared in whole pixels.
        assertEquals((int) activity.getResources().getDimension(R.dimen._30sdp), bar.getLayoutParams().height);
        controller.pause().stop().destroy();
        assertNull(player.getUrl());
    }

    @Test
    public void detailsWithoutAVideoShowTheImageAndDescription() {
        // Without a URL the header shows, and the description is entry 2 of exe_details, the same
        // index as the position the details helper sends; the upper banner stays visible.
        DetailActivity activity = open(details(null, false));
        assertEquals(View.GONE, activity.findViewById(R.id.app_video_box).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exedetail_header).getVisibility());
        assertEquals(activity.getResources().getStringArray(R.array.exe_details)[2],
                ((android.widget.TextView) activity.findViewById(R.id.exedetail_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }
}
