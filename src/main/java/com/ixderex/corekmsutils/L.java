/*
 * Logs through android.util.Log, adding the current date and time and the calling thread's name
 * and id to the front of each tag.
 */
package com.ixderex.corekmsutils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Library for loggin
 *
 */
public class L {

    /**
     * A new formatter on each call keeps the non-thread-safe SimpleDateFormat from being shared
     * across threads; it uses the default locale and time zone.
     */
    private static String getInfo () {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date = new Date();
        String s = formatter.format(date);
        s +=  " " + Thread.currentThread().getName() + ":" + Thread.currentThread().getId();
        return s;
    }

    public static void d(String tag, String msg) {
        Log.d(getInfo() + " " + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(getInfo() + " " + tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(getInfo() + " " + tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(getInfo() + " " + tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(getInfo() + " " + tag, msg, tr);
    }
}
