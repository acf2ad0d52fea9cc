/*
 * Cordova plugin that reports an AdWords conversion from JavaScript: execute reads four positional
 * arguments (conversion id, label, value, repeatable flag) and, for the action "track", passes
 * them with the application context to the conversion reporter; any other action returns false.
 */
package com.aldatro.plugins;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GoogleAppTracking extends CordovaPlugin{

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean r = false;
        // All four arguments are read before the action is checked, so a call with fewer than four
        // throws JSONException here.
        String conversion_id = args.getString(0);
        String tracking_label = args.getString(1);
        String tracking_value = args.getString(2);
        Boolean repeatable = args.getBoolean(3);

        if (action.equals("track")) {
            track(conversion_id, tracking_label, tracking_value, repeatable, callbackContext);
            r = true;
        }
        return r;
    }


    private void track(String conversion_id, String tracking_label, String tracking_value, Boolean repeatable, CallbackContext callbackContext) {
      try {
        AdWordsConversionReporter.reportWithConversionId(
            this.cordova.getActivity().getApplicationContext(), conversion_id, tracking_label, tracking_value, repeatable);
      }
      catch(Exception e){
        callbackContext.error("Error in GoogleAppConversion tracking.");
      }
    }
}
