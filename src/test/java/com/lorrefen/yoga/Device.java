package com.lorrefen.yoga;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;

import videos.VideosServer;

import static org.robolectric.Shadows.shadowOf;

/** What the device around the app holds: its Play Store and the videos server it reaches. */
public class Device {
    /** Starts the videos server stand-in and points the app's setting at it. */
    public static VideosServer startVideosServer() throws IOException {
        VideosServer server = new VideosServer(Paths.get("stubs/videos/daily_yoga.json"));
        RuntimeEnvironment.getApplication().getSharedPreferences("duaprefrences", 0).edit()
                .putString("videosUrl", server.linkAddress()).commit();
        return server;
    }

    /** Runs the main looper until MainActivity's two requests have filled its video list. */
    public static void awaitVideos() throws InterruptedException {
        for (int i = 0; i < 100 && MainActivity.Companion.getVideosList().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Puts the given billing service where the Play Store's would answer a bind. */
    public static void installPlayStore(IInAppBillingService service) {
        Intent intent = new Intent(PlayStoreBillingService.ACTION).setPackage(PlayStoreBillingService.PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PlayStoreBillingService.PACKAGE, "InAppBillingService"), service.asBinder());
    }
}
