// Stand-in for Google's AdWords install receiver, which no registry here serves: it logs what it is handed.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs; Google's receiver keeps the referrer for conversion tracking.
        Log.d("ADWORDS", "install referrer " + intent.getStringExtra("referrer"));
    }
}
