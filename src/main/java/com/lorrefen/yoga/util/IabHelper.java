/*
 * Wraps the billing service binder in a callback-driven flow. startSetup binds the service and
 * reports whether subscriptions are supported. queryInventoryAsync, launchSubscriptionPurchaseFlow
 * and consumeAsync then call through the bound interface; each throws IllegalStateException while
 * no service is connected. The buy flow spans two calls: launchSubscriptionPurchaseFlow stores the
 * request code and listener, and handleActivityResult takes them back when the activity forwards
 * its result. dispose unbinds and drops the service and any pending purchase listener.
 */
package com.lorrefen.yoga.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Works with the Play billing service (API version 3) that MainActivity binds too: setup, the
 * subscriptions owned, the subscription buy flow and consuming. Listeners are called on the main
 * thread. Purchases whose signature does not verify against the app's public key are left out.
 */
public class IabHelper {
    /**
     * 0 and 3 are service codes; the negative codes are produced only here. IabResult.isSuccess
     * tests for 0, so it treats every negative code as a failure.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    /**
     * Base64 of the X.509-encoded RSA public key, decoded again on each verify call.
     */
    private final String signatureBase64;
    /**
     * Bound to the main looper, which is how the query and consume listeners end up running on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Kept so dispose can unbind; it is null when binding was refused or after dispose.
     */
    private ServiceConnection serviceConnection;
    private IInAppBillingService service;
    /**
     * Together with purchaseListener this marks the pending buy flow. The listener is cleared once
     * the result is handled, so a repeated result is ignored.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is held so the binding belongs to the app rather than to the
        // calling activity.
        this.context = context.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) Log.d(TAG, message);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Until the service connects again, boundService throws for every call.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Asks about subscriptions for this package; any nonzero answer becomes the
                    // failure code passed to the listener.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Subscriptions not available.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }
        };
        // Setting the package limits the bind to the Play Store's billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        logDebug("Binding the billing service.");
        // bindService returns false when nothing answers the intent. The listener is then called
        // at once with code 3, and no connection is kept, so dispose skips unbinding.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Calling dispose twice is harmless: after the first call the connection is null and
        // unbind is skipped.
        if (serviceConnection != null) context.unbindService(serviceConnection);
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    private IInAppBillingService boundService() {
        // Covers calls made before setup connects, after dispose, and after a disconnect.
        if (service == null) throw new IllegalStateException("IAB helper is not set up.");
        return service;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Taken before posting so a missing service throws in the caller, and the runnable keeps
        // the service as it was at call time.
        final IInAppBillingService billing = boundService();
        mainHandler.post(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                // A null continuation token asks for the list from its start.
                Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS, null);
                int response = getResponseCode(owned);
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (response != BILLING_RESPONSE_RESULT_OK || data == null || signatures == null) {
                    // An OK code with a missing list still becomes IABHELPER_BAD_RESPONSE, so
                    // success is never reported without readable data.
                    result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                            "Error refreshing inventory (querying owned items).");
                } else {
                    // Data and signatures are paired by index, and the loop stops at the shorter
                    // list. Example: 3 data entries and 2 signatures check only indices 0 and 1.
                    for (int i = 0; i < data.size() && i < signatures.size(); i++) {
                        if (verify(data.get(i), signatures.get(i))) {
                            // Inventory keys purchases by SKU, so when two verified purchases
                            // share a SKU the later one is kept.
                            inventory.addPurchase(new Purchase(data.get(i)));
                        } else {
                            logDebug("Purchase signature verification failed; not adding item.");
                        }
                    }
                    // Reported as success even when some or all purchases failed verification;
                    // those purchases are simply absent from the inventory.
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                }
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                // A JSON error ends the loop, but purchases added before it stay in the inventory
                // handed to the listener.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            listener.onQueryInventoryFinished(result, inventory);
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) {
        IInAppBillingService billing = boundService();
        try {
            Bundle buyIntentBundle = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_SUBS, "");
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only after the service accepted the request, so a failed start leaves the
            // earlier pending state as it was.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The result returns through the activity's onActivityResult, which must pass it to
            // handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the result of the buy flow's activity. Returns false for any other request, which the
     * caller then handles itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // purchaseRequestCode is 0 before any flow, so a result with code 0 is only taken while a
        // listener is pending.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so the flow is reported once and the listener may
        // start a new one.
        purchaseListener = null;
        Purchase purchase = null;
        IabResult result;
        // Through getResponseCode, a missing RESPONSE_CODE extra counts as OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        // No data, or any result other than RESULT_OK, is reported as a cancel whatever the
        // response code.
        if (data == null || resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (!verify(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService billing = boundService();
        mainHandler.post(() -> {
            IabResult result;
            try {
                // The token comes from the purchase JSON; it is empty when that JSON had no
                // purchaseToken.
                int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
            }
            listener.onConsumeFinished(purchase, result);
        });
    }

    private static int getResponseCode(Bundle bundle) {
        // A bundle without RESPONSE_CODE counts as OK; only a null bundle becomes
        // IABHELPER_BAD_RESPONSE.
        return bundle == null ? IABHELPER_BAD_RESPONSE : bundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    }

    /** Verifies a purchase's SHA1withRSA signature against the app's base64 X.509 public key. */
    private boolean verify(String signedData, String signature) {
        // Empty or null inputs return false before any key work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is rebuilt on every call. A malformed key throws and is caught below, so
            // every purchase then fails verification.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses Android's default charset, UTF-8, to turn the signed JSON into bytes.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
