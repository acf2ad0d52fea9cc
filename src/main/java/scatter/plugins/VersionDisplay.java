/*
 * Cordova plugin that returns the app's version name from its package info; execute does this for
 * any action name, on the Cordova thread pool, and always returns true.
 */
package scatter.plugins;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class VersionDisplay extends CordovaPlugin {
    
    private PluginResult getVersionNumber(JSONArray data, CallbackContext cc) {
        PackageInfo pinfo;
        try {
            pinfo = this.cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);
            String versionName = pinfo.versionName;
            return new PluginResult(PluginResult.Status.OK, versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return new PluginResult (PluginResult.Status.ERROR, e.toString());
        }
    }
    
    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // The result is sent without keepCallback, so the JavaScript callback fires once.
                callbackContext.sendPluginResult(getVersionNumber(data, callbackContext));
            }
        });
        return true;
    }
}
