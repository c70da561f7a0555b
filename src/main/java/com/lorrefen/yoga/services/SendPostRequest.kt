/*
 * Downloads the text at a URL on a background thread and hands it to a Handler on the main thread.
 * doInBackground reads the whole response into one string, and onPostExecute wraps it in a Message
 * whose what field is the resp code, so one handler can tell several requests apart.
 */
package com.lorrefen.yoga.services

import android.os.AsyncTask
import android.os.Handler
import android.os.Message
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import org.json.JSONException

class SendPostRequest(private val handler: Handler?, private val url: String, private val resp: Int) : AsyncTask<String, Void, String>() {

    override fun onPreExecute() {

    }

    override fun doInBackground(vararg args: String): String {
        var response = ""
        try {
            println("_sending :::" + url)
            val url = URL(url)
            val br = BufferedReader(InputStreamReader(url.openStream()))

            // Lines are joined without separators
            val builder = StringBuilder()
            br.useLines { lines -> lines.forEach { builder.append(it) } }
            response = builder.toString()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return response
    }

    override fun onPostExecute(s: String) {
        super.onPostExecute(s)
        println("_Response :::$s")

        try {
            if (handler != null) {
                val msg = Message()
                msg.what = resp
                msg.obj = s
                handler.sendMessage(msg)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
