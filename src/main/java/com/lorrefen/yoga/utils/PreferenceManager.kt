/*
 * Application subclass that opens the shared preferences at start-up and exposes stored settings
 * through companion properties. Every property reads or writes sharedPreferences and editor, so
 * none may be used before onCreate has run, or the lateinit fields throw.
 */
package com.lorrefen.yoga.utils

import android.app.Application
import android.content.SharedPreferences

class PreferenceManager : Application() {
    override fun onCreate() {
        super.onCreate()

        sharedPreferences = getSharedPreferences("duaprefrences", 0)
        editor = sharedPreferences.edit()
    }

    companion object {

        lateinit var sharedPreferences: SharedPreferences
        lateinit var editor: SharedPreferences.Editor

        var restTime: Int
            get() {
                return sharedPreferences.getInt("restTime", 10)
            }
            set(value) {
                editor.putInt("restTime", value)
                // commit writes to disk synchronously before the setter returns.
                editor.commit()
            }
        var isSubscribed: Boolean
            get()
            {
                return sharedPreferences.getBoolean("isSubscribed",false);
            }
            set(value)
            {
                editor.putBoolean("isSubscribed",value);
                editor.commit()
            }

    }
}
