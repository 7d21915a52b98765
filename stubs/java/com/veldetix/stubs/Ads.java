package com.veldetix.stubs;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the channel's ad service: a plain dialog naming the ad type and code id
 * takes the place of the ad.
 */
public class Ads {

    public static void show(Activity activity, String type, String codeId) {
        new AlertDialog.Builder(activity)
                .setTitle("Ad: " + type)
                .setMessage(codeId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
