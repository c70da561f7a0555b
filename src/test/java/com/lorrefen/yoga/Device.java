package com.lorrefen.yoga;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** What the device around the app holds: its Play Store. */
public class Device {
    /** Puts the given billing service where the Play Store's would answer a bind. */
    public static void installPlayStore(IInAppBillingService service) {
        Intent intent = new Intent(PlayStoreBillingService.ACTION).setPackage(PlayStoreBillingService.PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PlayStoreBillingService.PACKAGE, "InAppBillingService"), service.asBinder());
    }
}
