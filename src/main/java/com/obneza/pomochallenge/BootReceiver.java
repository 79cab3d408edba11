/*
 * Broadcast receiver whose onReceive body is empty, so each delivered intent is received and
 * ignored.
 */
package com.obneza.pomochallenge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent) {
    }
}
