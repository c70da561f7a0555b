/*
 * Robolectric tests for MainActivity. Each test installs a billing service or makes its bind fail,
 * starts the activity, then clicks views and checks the intents started, the dialogs, toasts and
 * stored subscription flag. Billing callbacks and ads run through the main looper, so tests idle
 * it before asserting. AdManager and PreferenceManager hold state shared across tests, which the
 * tests set directly where counts matter. The last test covers SendPostRequest's reply to an
 * unusable address.
 */
package com.lorrefen.yoga;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;
import com.lorrefen.yoga.services.SendPostRequest;
import com.lorrefen.yoga.utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The store page for this package, used by rate, share and the quit dialog.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.lorrefen.yoga";

    private static MainActivity start() {
        // setup runs the activity through create, start and resume. Idling afterwards lets the
        // service connection and the posted inventory query finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers an activity that resolves the store-page VIEW intent, so a check for a handler
     * finds one.
     */
    private static void installStore() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), store);
    }

    /**
     * setAccessible lets the private flag be read through reflection.
     */
    private static boolean subscribedToAnyPack(MainActivity activity) throws Exception {
        Field subscribed = MainActivity.class.getDeclaredField("isSubscribedToAnyPack");
        subscribed.setAccessible(true);
        return (Boolean) subscribed.get(activity);
    }

    @Test
    public void startsWithThePlayStoreBoundAndNoSubscription() throws Exception {
        Device.installPlayStore(new PlayStoreBillingService());
        MainActivity activity = start();
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adview)).getText().toString());
        // No alert means setup did not report an error.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(subscribedToAnyPack(activity));
    }

    @Test
    public void mainScreenEntriesOpenTheirScreens() {
        Device.installPlayStore(new PlayStoreBillingService());
        MainActivity activity = start();
        List<String> opened = new ArrayList<>();
        // Each label is clicked through the first view showing its text. The started class and its
        // 'type' extra are recorded, with 0 when the extra is absent.
        for (String entry : Arrays.asList("START", "History", "Exercises", "BMI", "Settings")) {
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, entry, View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            opened.add(intent.getComponent().getShortClassName() + " " + intent.getIntExtra("type", 0));
        }
        // The last three entries share DetailActivity and differ only by type: 3 for Exercises, 1
        // for BMI, 2 for Settings.
        assertEquals(Arrays.asList(".ExerciseActivity 0", ".MyExerciseActivity 0", ".DetailActivity 3",
                ".DetailActivity 1", ".DetailActivity 2"), opened);
    }

    @Test
    public void rateOpensTheStorePageOnlyWhereAnAppCanAndShareSendsTheLink() {
        Device.installPlayStore(new PlayStoreBillingService());
        MainActivity activity = start();
        activity.findViewById(R.id.rate).performClick();
        // With no app able to handle the store page, rate starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        installStore();
        activity.findViewById(R.id.rate).performClick();
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals(STORE_PAGE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void castDialogOpensCastSettingsOrSaysTheDeviceHasNone() {
        Device.installPlayStore(new PlayStoreBillingService());
        MainActivity activity = start();
        activity.findViewById(R.id.screenCast).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.txtSearchDevices).performClick();
        assertEquals(android.provider.Settings.ACTION_CAST_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());

        // checkActivities makes starting an unresolvable intent throw, which the dialog answers
        // with a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.screenCast).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.txtSearchDevices).performClick();
        assertEquals("Your device doesn't support screen mirroring functionality.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.screenCast).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.txtCancel).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Opens the quit dialog with a back press and checks its title before returning it for a
     * button click.
     */
    private static android.support.v7.app.AlertDialog quit(MainActivity activity) {
        activity.onBackPressed();
        idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Quit", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void backAsksToQuitWithRateUsOrYes() {
        Device.installPlayStore(new PlayStoreBillingService());
        installStore();
        MainActivity activity = start();
        // The positive button opens the store page and still finishes the activity.
        quit(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // A fresh activity is needed because the first one is finishing.
        activity = start();
        quit(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressesShowTheInterstitialOnTheSixthThenEveryFifth() {
        Device.installPlayStore(new PlayStoreBillingService());
        start();
        // Resets the shared counter so presses from earlier tests do not shift the sequence.
        AdManager.INSTANCE.setAdCount(0);
        List<Integer> shown = new ArrayList<>();
        for (int press = 1; press <= 11; press++) {
            AdManager.INSTANCE.onBackPress();
            // An ad that reads unloaded right after a press is taken as just shown; idling lets
            // the next one load. From 0, presses 6 and 11 show, five apart.
            if (!AdManager.INSTANCE.getAd().isLoaded()) shown.add(press);
            idle();
        }
        assertEquals(Arrays.asList(6, 11), shown);
    }

    @Test
    public void intentAdsOpenTheScreenWhenTheAdClosesOrAtOnceWithoutAnAd() {
        Device.installPlayStore(new PlayStoreBillingService());
        MainActivity activity = start();
        Intent history = new Intent(activity, MyExerciseActivity.class);
        // Nothing starts at once; the screen opens after idling, when the ad closes.
        AdManager.INSTANCE.showIntentAds(history, activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle();
        assertEquals(history, shadowOf(activity).getNextStartedActivity());
        // A count of 5 makes the next press show an interstitial. Closing that ad must not start
        // the earlier screen again.
        AdManager.INSTANCE.setAdCount(5);
        AdManager.INSTANCE.onBackPress();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A newly set-up ad is not loaded yet, so the screen starts without waiting.
        AdManager.INSTANCE.setUpInterstitialAd(activity);
        AdManager.INSTANCE.showIntentAds(history, activity);
        assertEquals(history, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setupFailsAndSaysSoWithoutABillingService() {
        // Binding the billing action now fails, so startSetup reports billing as unavailable and
        // the activity shows its error alert.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PlayStoreBillingService.ACTION);
        start();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Error: Problem setting up in-app billing"));
    }

    @Test
    public void buyingTheSubscriptionEndsUnpaid() {
        Device.installPlayStore(new PlayStoreBillingService());
        MainActivity activity = start();
        // The buy flow reaches no paid result here, so the activity shows its failure toast.
        activity.findViewById(R.id.removeAds).performClick();
        idle();
        assertEquals("Purchase failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.Companion.isSubscribed());
    }

    @Test
    public void noPurchaseClearsTheStoredSubscription() {
        Device.installPlayStore(new PlayStoreBillingService());
        // The flag is stored as subscribed before start; an inventory with no purchase turns it
        // off.
        PreferenceManager.Companion.setSubscribed(true);
        start();
        assertFalse(PreferenceManager.Companion.isSubscribed());
    }

    /** A store where the remove-ads subscription was bought, with a signature made by no key of the app's. */
    private static class PaidPlayStore extends PlayStoreBillingService {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Adds one entry to each of the three lists the base service returns, keeping them
            // aligned by index.
            Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
            bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("remove_ads_1_month");
            bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"remove_ads_1_month\"}");
            bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2lnbmF0dXJl");
            return bundle;
        }
    }

    @Test
    public void anUnverifiedPurchaseLeavesTheStoredSubscriptionAsItWas() throws Exception {
        // verify rejects this signature, so the purchase never reaches the inventory.
        Device.installPlayStore(new PaidPlayStore());
        PreferenceManager.Companion.setSubscribed(true);
        MainActivity activity = start();
        assertTrue(PreferenceManager.Companion.isSubscribed());
        assertFalse(subscribedToAnyPack(activity));
    }

    @Test
    public void requestToAnUnreadableAddressDeliversAnEmptyString() throws Exception {
        List<Message> received = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the one passed in is recycled after
                // handleMessage returns.
                received.add(Message.obtain(msg));
            }
        };
        // 'no address' is not a usable URL, yet the handler still gets what code 7 with an empty
        // string.
        new SendPostRequest(handler, "no address", 7).execute();
        // Polls up to 100 times, about two seconds, for the background task to post; idling
        // delivers the message.
        for (int i = 0; i < 100 && received.isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(7, received.get(0).what);
        assertEquals("", received.get(0).obj);
    }
}
