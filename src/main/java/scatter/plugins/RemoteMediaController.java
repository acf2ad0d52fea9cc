/*
 * Cordova plugin that links JavaScript with media commands in both directions. The callback given
 * to setCallbackReference is kept in a static field, so the static sendMessage can push a command
 * string to JavaScript without a plugin instance; stationChange sends an ordered broadcast
 * carrying the new station.
 */
package scatter.plugins;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class RemoteMediaController extends CordovaPlugin {
  private static CallbackContext cbstore = null;
  private String currentStation = null;

  public static void sendMessage(String mediaCommand){
    // Commands sent before any setCallbackReference call are dropped.
    if(cbstore != null) {
      PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, mediaCommand);
      pluginResult.setKeepCallback(true);
      cbstore.sendPluginResult(pluginResult);
    }
  }

  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
    if (action.equals("setCallbackReference")) {
        RemoteMediaController.cbstore = callbackContext;
    } else if (action.equals("stationChange")) {
        try {
          this.currentStation = args.getString(0);
          Intent broadcastIntent = new Intent(cordova.getActivity().getPackageName() + ".ServiceNotification");
          broadcastIntent.putExtra("MediaCommand", "station_change");
          broadcastIntent.putExtra("station", this.currentStation);
          cordova.getActivity().sendOrderedBroadcast(broadcastIntent, null);
        } catch (JSONException e) {
          e.printStackTrace();
        }
    }

    // Every action, known or not, gets this OK reply with keepCallback set, and execute always
    // returns true.
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "storing remote controller callback context");
    pluginResult.setKeepCallback(true);
    callbackContext.sendPluginResult(pluginResult);
    return true;
  }
}
