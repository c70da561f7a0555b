/*
 * Runs the app's home screen: buttons open exercise, detail, cast and sharing screens, and on
 * start it fetches a video list in two chained requests and sets up in-app billing. The video
 * fetch goes from getVideosUrl to the handler's message 101, which reads a link from the reply and
 * calls getVideosContentData; that reply returns as message 102 and refills the shared videosList.
 * Billing runs two paths side by side: IabHelper setup followed by an inventory query, and a
 * direct bind to the billing service whose connection callback runs checkSubscription. A purchase
 * started from the remove-ads button returns through onActivityResult to the helper, which then
 * drives the purchase and consume listeners in turn.
 */
package com.lorrefen.yoga

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.provider.Settings
import android.util.Base64
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.vending.billing.IInAppBillingService
import com.lorrefen.yoga.models.VideoDetailModel
import com.lorrefen.yoga.services.SendPostRequest
import com.lorrefen.yoga.util.IabHelper
import com.lorrefen.yoga.util.Purchase
import com.lorrefen.yoga.utils.PreferenceManager

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

class MainActivity : AppCompatActivity() {

    private lateinit var imgScreenCast:ImageView
    private lateinit var imgRemoveAds:ImageView
    private lateinit var handler: Handler
    /**
     * Product id compared case-insensitively in checkSubscription but case-sensitively in
     * mPurchaseFinishedListener.
     */
    val REMOVE_ADS_SKU = "remove_ads_1_month"
    private lateinit var mHelper: IabHelper
    /**
     * Request code the purchase flow is started with, so its result comes back through
     * onActivityResult.
     */
    val REQUEST_CODE = 10001
    /**
     * Set only when the bind in initInApp connects; before that, checkSubscription's null-checked
     * calls read every list as null and store false.
     */
    private var mService: IInAppBillingService? = null
    val TAG = "Remove ads : "
    /**
     * Written only by the inventory listener; the stored PreferenceManager.isSubscribed flag is
     * written separately by checkSubscription and the purchase listener.
     */
    private var isSubscribedToAnyPack = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AdManager.ENBALE_TEST = true
        AdManager.setUpInterstitialAd(this)
        AdManager.setUpBanner(this)
        imgScreenCast = findViewById(R.id.screenCast)
        imgRemoveAds = findViewById(R.id.removeAds)
        imgScreenCast.setOnClickListener {
            castOptions()
        }
        imgRemoveAds.setOnClickListener {
            launchSubscription()
        }
        // The handler must exist before getVideosUrl, because the request is given it to post its
        // reply to.
        initHandler()
        getVideosUrl()

        initInApp()
    }

    fun startExercise(view: View) {
        startActivity(Intent(this,ExerciseActivity::class.java))
    }

    fun myExercise(view: View) {
        startActivity(Intent(this,MyExerciseActivity::class.java))
    }

    /**
     * Chooses the detail screen from the clicked view's tag: "bmi" and "list" map to their types,
     * and any other tag falls back to settings.
     */
    fun secondryOptions(view: View) {
        var type = DetailActivity.TYPE_SETTINGS
        when(view.tag.toString()) {
            "bmi" -> type = DetailActivity.TYPE_BMI
            "list" -> type = DetailActivity.TYPE_EXE_LIST
        }
        startActivity(Intent(this,DetailActivity::class.java).putExtra("type",type))
    }

    /**
     * Both buttons end with finishAffinity, closing this activity and those below it in the task;
     * dismissing the dialog any other way leaves the app open.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
                .setTitle("Quit")
                .setMessage("Do you want to quit this app ?")
                .setPositiveButton("Rate Us") {
                    dialogInterface, i ->
                    dialogInterface.cancel()
                    // performClick runs the rate view's click handler at once, so anything it
                    // starts is requested before finishAffinity runs.
                    findViewById<ImageView>(R.id.rate).performClick()
                    finishAffinity()
                }
                .setNegativeButton("YES") {
                    dialogInterface, i ->
                    dialogInterface.cancel()
                    finishAffinity()
                }
                .show()
    }

    /**
     * Branches on the clicked view's id; both cases build a store link from this app's package
     * name. The rate link is opened only if some activity resolves the view intent.
     */
    fun shareOptions(v: View) {
        when(v.id) {
            R.id.rate -> {
                val intent = Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=" +getPackageName()))
                if(this@MainActivity.packageManager.resolveActivity(intent,0) != null) {
                    startActivity(intent)
                }
            }
            R.id.share -> {
                val intent = Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" +getPackageName())
                        .setType("text/plain")
                startActivity(intent)
            }
        }
    }

    /**
     * Shows a dialog of steps before opening the system cast settings; a device without that
     * settings screen throws from startActivity, which is caught and reported with a toast. The
     * dialog is dismissed after either outcome.
     */
    private fun castOptions() {
        val screenMirrorDialog = Dialog(this)
        screenMirrorDialog.setContentView(R.layout.screen_mirror_steps)
        val tvSearch = screenMirrorDialog.findViewById<TextView>(R.id.txtSearchDevices)
        val tvCancel = screenMirrorDialog.findViewById<TextView>(R.id.txtCancel)
        tvSearch.setOnClickListener {
            try {
                startActivity(Intent(Settings.ACTION_CAST_SETTINGS))
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "Your device doesn't support screen mirroring functionality.", Toast.LENGTH_LONG).show()
            }
            screenMirrorDialog.dismiss()
        }
        tvCancel.setOnClickListener { screenMirrorDialog.dismiss() }
        // Showing a dialog on a finishing activity can fail because its window is going away, so
        // it is skipped then.
        if(!isFinishing)
        screenMirrorDialog.show()
    }

    private fun initHandler() {
        // Receives replies posted by SendPostRequest under the what code it was given: 101 carries
        // JSON holding the content link, 102 the video list. Parse errors are printed and dropped.
        handler = object: Handler() {
            override fun handleMessage(msg: Message?) {
                if(msg != null)
                    if(msg.what == 101) {
                        try {
                            val jsonInner = JSONObject(msg.obj.toString())
                            val jsonDailyYogaLink = jsonInner.getString("link")
                            getVideosContentData(jsonDailyYogaLink)
                        }catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }else if(msg.what == 102) {
                        try {
                            // Expects a "Daily Yoga" array whose entries each hold vid_id,
                            // vid_name, vid_img and vid_url; a missing key throws mid-loop after
                            // clear(), so videosList keeps only the entries read so far.
                            val jsonArray = JSONObject(msg.obj.toString()).getJSONArray("Daily Yoga")
                            videosList.clear()
                            for (x in 0 until jsonArray.length()) {
                                val detailModel = VideoDetailModel()
                                detailModel.videoId = jsonArray.getJSONObject(x).getString("vid_id")
                                detailModel.videoName = jsonArray.getJSONObject(x).getString("vid_name")
                                detailModel.videoImageUrl = jsonArray.getJSONObject(x).getString("vid_img")
                                detailModel.videoUrl = jsonArray.getJSONObject(x).getString("vid_url")
                                videosList.add(detailModel)
                            }
                            println(">>>>> sizeeee::::" + videosList.size)
                        }catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
            }
        }
    }

    private fun getVideosUrl() {
        // The server's address is a setting, so that a run can point it at another server.
        SendPostRequest(handler,PreferenceManager.sharedPreferences.getString("videosUrl", "https://www.yoga-videos.example/daily_yoga/link.json"),101).execute()
    }

    private fun getVideosContentData(url:String) {
        // Code 102 routes this reply to the list-building branch of the handler.
        SendPostRequest(handler,url,102).execute()
    }

    //remove ads
    private fun initInApp() {
        Log.d(TAG, "Creating IAB helper.")
        // The helper gets the same key string that isPurchaseSignatureValid later decodes.
        mHelper = IabHelper(this, resources.getString(R.string.in_app_base64))

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true)

        Log.d(TAG, "Starting setup.")
        // On setup failure the helper is disposed and an error dialog shown; on success the
        // inventory query's result goes to mGotInventoryListener.
        mHelper.startSetup { result ->
            Log.d(TAG, "Setup finished.")
            if (!result.isSuccess) {
                // Oh no, there was a problem.
                dispose()
                complain("Problem setting up in-app billing: $result")
                return@startSetup
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return@startSetup

            // IAB is set up. Now get an inventory of what the user owns.
            Log.d(TAG, "Setup successful. Querying inventory.")
            mHelper.queryInventoryAsync(mGotInventoryListener)
        }
        val serviceConn = object : ServiceConnection {
            // Does nothing, so mService keeps its last value after the service disconnects.
            override fun onServiceDisconnected(name: ComponentName) {
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                mService = IInAppBillingService.Stub.asInterface(service)
                checkSubscription()
            }
        }
        val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        // setPackage limits the bind to the store app's billing service.
        serviceIntent.setPackage("com.android.vending")
        bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)

    }

    /**
     * Reads this package's subscriptions at API version 3 and stores true only when an item
     * matching REMOVE_ADS_SKU has signed data that verifies. The three lists are parallel by
     * index, so each index is checked against the data and signature list sizes. Absent or empty
     * lists store false; if items exist but none verifies, the loop ends without writing, so an
     * earlier true stays. A RemoteException also leaves the flag unchanged.
     */
    private fun checkSubscription() {
        try {
            val bundle = mService?.getPurchases(3, packageName, "subs", null)
            val purchaseItem = bundle?.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")
            val purchaseData = bundle?.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
            val dataSign = bundle?.getStringArrayList("INAPP_DATA_SIGNATURE_LIST")

            println("IABHELPER BUNDLE RESP::::$purchaseItem:::$purchaseData::::$dataSign")

            if(purchaseItem != null && purchaseItem.size > 0 && purchaseData != null && purchaseData.size > 0) {
                // Wraps the item list so it can be read by index with getString.
                val jArray = JSONArray(purchaseItem)
                try {
                    // Scans from the last index down; for items [other, remove_ads_1_month] index
                    // 1 matches first and returns at once.
                    var i = jArray.length() - 1
                    while (i >= 0) {
                        if (jArray.getString(i).equals(REMOVE_ADS_SKU,true)
                                && i < purchaseData.size
                                && dataSign != null && i < dataSign.size
                                && isPurchaseSignatureValid(purchaseData[i], dataSign[i])) {
                            PreferenceManager.isSubscribed = true
                            return
                        }
                        i--
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    PreferenceManager.isSubscribed = false
                }
            } else
                PreferenceManager.isSubscribed = false
        }catch (e:RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Verifies the purchase JSON against its Base64 signature with SHA1withRSA, using the
     * in_app_base64 resource decoded as an X.509 public key. Null or empty inputs return false
     * before touching the key, and any decoding or crypto error also returns false.
     */
    private fun isPurchaseSignatureValid(signedData: String?, signature: String?): Boolean {
        if (signedData.isNullOrEmpty() || signature.isNullOrEmpty()) return false
        return try {
            val keyBytes = Base64.decode(resources.getString(R.string.in_app_base64), Base64.DEFAULT)
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(publicKey)
            // Kotlin's toByteArray encodes the text as UTF-8.
            verifier.update(signedData!!.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Called when the inventory query from setup ends; it only sets isSubscribedToAnyPack and
     * logs, so it never changes PreferenceManager.isSubscribed. A failed query shows an error
     * dialog through complain.
     */
    internal var mGotInventoryListener: IabHelper.QueryInventoryFinishedListener = IabHelper.QueryInventoryFinishedListener { result, inventory ->
        Log.d(TAG, "Query inventory finished.")
        if(this@MainActivity.mHelper == null) return@QueryInventoryFinishedListener

        if(result == null) {
            throw NullPointerException()
        }

        if(result.isFailure()) {
            val alertMSG = "Failed to query inventory: $result"
            this@MainActivity.complain(alertMSG)
            return@QueryInventoryFinishedListener
        }

        Log.d(TAG, "Query inventory was successful.")

        if(inventory == null) {
            throw NullPointerException()
        }

        val removeSubscription = inventory.getPurchase(REMOVE_ADS_SKU)

        isSubscribedToAnyPack = removeSubscription != null

        Log.d(TAG, "User ${if(isSubscribedToAnyPack) "HAS" else "DOES NOT HAVE"} infinite gas subscription.")

        Log.d(TAG,"Initial inventory query finished; enabling main UI.")
    }

    fun dispose() {
        if(mHelper != null) {
            mHelper.dispose()
        }
    }

    /**
     * Starts the store's subscription flow for REMOVE_ADS_SKU; its outcome comes back through
     * onActivityResult and then mPurchaseFinishedListener. Exceptions thrown while launching are
     * printed and ignored.
     */
    private fun launchSubscription() {
        try {
            this@MainActivity.mHelper.launchSubscriptionPurchaseFlow(this@MainActivity, this@MainActivity.REMOVE_ADS_SKU, this@MainActivity.REQUEST_CODE,
                    this@MainActivity.mPurchaseFinishedListener)
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A failed purchase only shows a toast. On success with the remove-ads product it stores the
     * subscribed flag, then asks the helper to consume the purchase, whose outcome reaches
     * mConsumeFinishedListener.
     */
    internal var mPurchaseFinishedListener: IabHelper.OnIabPurchaseFinishedListener = IabHelper.OnIabPurchaseFinishedListener { result, purchase ->
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase)

        // if we were disposed of in the meantime, quit.
        if (this@MainActivity.mHelper == null) return@OnIabPurchaseFinishedListener

        if(result == null)
            throw NullPointerException()

        if (result.isFailure()) {
            Toast.makeText(this@MainActivity, "Purchase failed.", Toast.LENGTH_LONG).show()
            return@OnIabPurchaseFinishedListener
        }
        Log.d(TAG, "Purchase successful.")

        // With a null purchase the left side is null and String?.equals returns false, so the !!
        // below only runs with a non-null purchase.
        if (purchase?.getSku().equals(REMOVE_ADS_SKU,false)) {
            Log.d(TAG, "Purchase Done::::." + purchase!!.getSku())
            PreferenceManager.isSubscribed = true
            mHelper.consumeAsync(purchase, mConsumeFinishedListener)

        }
    }

    /**
     * Only logs the outcome; the subscribed flag was stored before consumption, so a failed
     * consume does not undo it.
     */
    internal var mConsumeFinishedListener: IabHelper.OnConsumeFinishedListener = IabHelper.OnConsumeFinishedListener { purchase, result ->
        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result)

        // if we were disposed of in the meantime, quit.
        if (mHelper == null) return@OnConsumeFinishedListener

        if(result == null)
            throw NullPointerException()

        if (result.isSuccess()) {
            Log.d(TAG, "Consumption successful. Provisioning.")
        }
        Log.d(TAG, "End consumption flow.")
    }

    /**
     * Logs at error level and shows the message in a dialog prefixed "Error: ".
     */
    internal fun complain(message: String) {
        Log.e(TAG, "**** TrivialDrive Error: " + message)
        alert("Error: " + message)
    }

    internal fun alert(message: String) {
        // Uses the framework AlertDialog rather than the support one used in onBackPressed;
        // showing is skipped while the activity is finishing.
        val bld = android.app.AlertDialog.Builder(this)
        bld.setMessage(message)
        bld.setNeutralButton("OK", null)
        Log.d(TAG, "Showing alert dialog: " + message)
        if(!isFinishing)
            bld.create().show()
    }

    internal fun verifyDeveloperPayload(p: Purchase): Boolean {
        p.getDeveloperPayload()
        return true
    }

    /**
     * Every result is offered to the helper first; only results it does not claim reach the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data)
        if (mHelper == null) return

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data)
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.")
        }
    }

    companion object {
        /**
         * Shared through the companion, so it lives with the class rather than an instance; it is
         * filled by the handler's 102 branch and can be read without a reference to this activity.
         */
        var videosList = ArrayList<VideoDetailModel>()

        /**
         * Wires the given activity's back button to its onBackPressed and sets its title. An img
         * of -1 means no icon: the icon view is shrunk to 1 pixel wide instead of hidden, and
         * requestLayout applies the new width.
         */
        fun setUpAction(activity: Activity, title:String, img:Int) {
            activity.findViewById<ImageView>(R.id.back_btn).setOnClickListener {
                activity.onBackPressed()
            }
            activity.findViewById<TextView>(R.id.action_title).text = title
            if(img != -1)
                activity.findViewById<ImageView>(R.id.action_img).setImageResource(img)
            else {
                activity.findViewById<ImageView>(R.id.action_img).layoutParams.width = 1
                activity.findViewById<ImageView>(R.id.action_img).requestLayout()
            }
        }
    }
}
