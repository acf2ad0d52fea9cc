// Stand-in for Google's AdWords conversion tracking SDK, which no registry here serves: it logs what it is handed.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        // Only logs; Google's reporter sends the conversion to its servers.
        Log.d("ADWORDS", "conversion " + conversionId + " " + label + " " + value + " " + isRepeatable);
    }
}
