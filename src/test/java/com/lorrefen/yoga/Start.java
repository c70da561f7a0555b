package com.lorrefen.yoga;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import videos.VideosServer;

/**
 * The app's start on this machine, not a test: Robolectric creates the application and
 * MainActivity as a device would, with the Play Store stand-in answering the billing bind and the
 * videos server stand-in answering on this machine, and what the main screen shows is printed.
 * Run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Device.installPlayStore(new PlayStoreBillingService());
        VideosServer server = Device.startVideosServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.awaitVideos();
        server.stop();
        System.out.println("Main screen:");
        print(activity.getWindow().getDecorView());
        System.out.println("Videos from the server: " + MainActivity.Companion.getVideosList().size());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view.getContentDescription() != null) {
            System.out.println("  (" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
