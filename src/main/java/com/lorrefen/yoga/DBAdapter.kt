/*
 * Keeps workout times as text rows in one SQLite table and returns them as calendar days. The
 * writable database is opened once at construction into db; addWorkout inserts a single row and
 * getWorkouts reads every row back, turning each stored millisecond string into a CalendarDay.
 * Both methods close the helper when done.
 */
package com.lorrefen.yoga

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.prolificinteractive.materialcalendarview.CalendarDay

import java.util.Calendar

class DBAdapter(context: Context?) : SQLiteOpenHelper(context, "workout_db", null, 1) {

    val TABLE_WORKOUT = "table_workout"
    val COL_ID = "id"
    val COL_DATE = "text"
    var db: SQLiteDatabase = writableDatabase

    override fun onCreate(db: SQLiteDatabase?) {
        db!!.execSQL("create table if not exists $TABLE_WORKOUT($COL_ID integer primary key autoincrement,$COL_DATE text)")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }


    fun addWorkout(date: Long) {
        var data = ContentValues()
        // The Long is stored as its decimal text, so 86400000 becomes "86400000", which
        // getWorkouts parses back with toLong.
        data.put(COL_DATE, date.toString())
        db.insert(TABLE_WORKOUT, null, data)

        this.close()
    }

    fun getWorkouts(): ArrayList<CalendarDay> {

        var cursor = db.query(TABLE_WORKOUT, null, null, null, null, null, null)

        var list = ArrayList<CalendarDay>()
        while (cursor.moveToNext()) {

            var cal = Calendar.getInstance()
            cal.clear()

            val date = cursor.getString(cursor.getColumnIndex(COL_DATE))
            cal.timeInMillis = date.toLong()

            list.add(CalendarDay.from(cal))
        }
        cursor.close()
        this.close()
        return list
    }
}
