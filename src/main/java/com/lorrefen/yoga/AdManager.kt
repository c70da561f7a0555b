package com.lorrefen.yoga

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

object AdManager {

    var TEST_DEVICE = "DE0B293B426F598A70E8D730B2496B9E"
    var ENBALE_TEST = false

    /**
     * Assigned only by setUpInterstitialAd; showIntentAds and onBackPress read it, so that setup
     * must run before either is called.
     */
    lateinit var ad: InterstitialAd

    fun setUpBanner(activity: Activity) {
        var adView = activity.findViewById<AdView>(R.id.adview)
        if (ENBALE_TEST) {
            adView.loadAd(AdRequest.Builder().addTestDevice(TEST_DEVICE).build())

        } else {
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    fun setUpBanner(activity: Activity, adView: AdView) {
        if (ENBALE_TEST) {
            adView.loadAd(AdRequest.Builder().addTestDevice(TEST_DEVICE).build())

        } else {
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    fun setUpInterstitialAd(activity: Activity) {

        ad = InterstitialAd(activity)
        ad.adUnitId = activity.getString(R.string.AdmobFullScreenAdsID)
        loadAd()

        // Loads the next ad after each close, so a later show has one ready.
        ad.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                loadAd()
            }
        }
    }

    fun showIntentAds(i: Intent, c: Context) {
        if (ad.isLoaded) {
            ad.show()

            // Stands in for the listener set in setUpInterstitialAd until this ad closes: closing
            // still reloads, also opens the pending screen, and puts that listener back.
            val reload = ad.adListener
            ad.adListener = object : AdListener() {
                override fun onAdClosed() {
                    super.onAdClosed()
                    ad.adListener = reload
                    loadAd()
                    c.startActivity(i)
                }
            }
        } else {
            // With no ad loaded, navigation happens immediately instead of waiting for a close.
            c.startActivity(i)
        }
    }

    var adCount = 0


    private fun loadAd() {
        if (ENBALE_TEST) {
            ad.loadAd(AdRequest.Builder().addTestDevice(TEST_DEVICE).build())

        } else {
            ad.loadAd(AdRequest.Builder().build())
        }
    }

    fun onBackPress() {
        // First shows on the sixth call; after the reset and increment, on every fifth call. An ad
        // still loading is shown on a later call instead.
        if (adCount > 4 && ad.isLoaded) {
            ad.show()
            adCount = 0
        }
        adCount++
    }
}
