/*
 * Main activity that turns its launching intent into a query string added to launchUrl and loads
 * the result in the Cordova web view. onCreate and onNewIntent share the same parsing. Intents
 * whose action contains "view" or "com.facebook.application" become page, index and displayName
 * parameters. Shared images are re-encoded into a cache file and passed on as preloadImageURI. On
 * Lollipop and later, onCreate also starts MediaPlayerService and registers a high-priority
 * receiver for the ordered "<package>.ServiceNotification" broadcast, so notification buttons
 * reach RemoteMediaController before the service's own receiver; onDestroy undoes both.
 */
package air.com.radiooftomorrow.mobile.ScatterRadio;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import scatter.plugins.RemoteMediaController;

public class ListenerApp extends RadioOfTomorrowActivity {
    /**
     * Command strings carried in the MediaCommand extra and used as service intent actions; they
     * must match the same-named constants in MediaPlayerService, and both sides compare them
     * case-insensitively.
     */
    public final String ACTION_PLAY = "action_play";
    public final String ACTION_NEXT = "action_next";
    public final String ACTION_STOP = "action_stop";
    public final String ACTION_INITIALIZE = "initialize";
    public final String ACTION_STATION_CHANGE = "station_change";
    /**
     * Runs before MediaPlayerService's receiver because it is registered at SYSTEM_HIGH_PRIORITY,
     * against the service's -1; abortBroadcast stops a handled command from reaching the service,
     * while a broadcast without extras passes through untouched.
     */
    private BroadcastReceiver mlocalBroadcastMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String mediaAction = "";
            Bundle messageBundle = intent.getExtras();
            if (messageBundle != null) {
                // A missing MediaCommand yields the empty string, which matches no branch, so the
                // broadcast is not aborted.
                mediaAction = messageBundle.getString("MediaCommand", "");
                // Initialize is swallowed here, so the service's receiver never sees it.
                if (mediaAction.equalsIgnoreCase(ACTION_INITIALIZE)) {
                    abortBroadcast();
                } else if (mediaAction.equalsIgnoreCase(ACTION_STATION_CHANGE)) {
                    // left for the service's receiver, which updates the notification
                } else if (mediaAction.equalsIgnoreCase(ACTION_PLAY)) {
                    // Play, next and stop from the notification buttons are forwarded to
                    // RemoteMediaController and then aborted, so the service does not handle them
                    // as well.
                    RemoteMediaController.sendMessage(ACTION_PLAY);
                    abortBroadcast();
                } else if (mediaAction.equalsIgnoreCase(ACTION_NEXT)) {
                    RemoteMediaController.sendMessage(ACTION_NEXT);
                    abortBroadcast();
                } else if (mediaAction.equalsIgnoreCase(ACTION_STOP)) {
                    RemoteMediaController.sendMessage(ACTION_STOP);
                    abortBroadcast();
                }
            }
        }
    };

    /**
     * Repeats onCreate's intent parsing for an intent delivered to the running activity, but only
     * when launchUrl does not contain "index.php"; otherwise nothing is reloaded and the current
     * page stays.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // save this intent to a field
        setIntent(intent);

        // setIntent above must come first: every later super.getIntent() call then reads this new
        // intent, not the one that first launched the activity.
        String page = null;
        String index = null;
        String displayName = null;
        String urlToLoad = launchUrl;
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (!launchUrl.contains("index.php")) {
            Log.d("ONCREATE", Integer.toString(currentapiVersion));
            if (super.getIntent() != null && super.getIntent().getAction() != null && (super.getIntent().getAction().toLowerCase().contains("view") || super.getIntent().getAction().toLowerCase().contains("com.facebook.application"))) {
                String urlParams = super.getIntent().getDataString();
                String[] separatedURL = urlParams.split("/");

                // With fewer than five segments, page and index stay null, so only the
                // query-string branch below can add anything.
                if (separatedURL.length >= 5) {
                    page = separatedURL[3];
                    index = separatedURL[4];

                    if (separatedURL.length > 5) {
                        // displayName drops any query string attached to the sixth segment.
                        if (separatedURL[5].indexOf("?") > -1)
                            displayName = separatedURL[5].substring(0, separatedURL[5].indexOf("?"));
                        else
                            displayName = separatedURL[5];
                    }
                }

                // Same rules as in onCreate: a query string always wins, and the full
                // page/index/displayName form is used only when all three were found.
                if (urlParams.indexOf('?') > -1) {
                    urlParams = urlParams.substring(urlParams.indexOf('?') + 1).replaceAll("%26", "&");
                    if (page != null && index != null && displayName != null)
                        urlToLoad += "?page=" + page + "&index=" + index + "&displayName=" + displayName + "&" + urlParams;
                    else
                        urlToLoad += "?" + urlParams;
                } else if (page != null && index != null && displayName != null) {
                    urlToLoad += "?page=" + page + "&index=" + index + "&displayName=" + displayName;
                } else if (separatedURL.length == 5) {
                    if (separatedURL[3].equals("user"))
                        urlToLoad += "?page=profile&name=" + index;
                    else
                        urlToLoad += "?page=" + page + "&name=" + index;
                }
            } else if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                // A shared image arrives as ClipData here; only the first item is converted.
                if (super.getIntent().getClipData() != null && super.getIntent().getType().trim().startsWith("image")) {
                    Log.d("ONCREATE", "intent toString: " + super.getIntent().getClipData().getItemAt(0).getUri().toString());

                    String res = convertURIToTempFile(super.getIntent().getClipData().getItemAt(0).getUri());

                    urlToLoad += "?preloadImageURI=" + res.split("/")[3];
                    Log.d("ONCREATE", "url: " + urlToLoad);
                } else
                    Log.d("ONCREATE", "intent type: " + super.getIntent().getType());
            } else {
                // Before Jelly Bean the image comes from EXTRA_STREAM; the cache file is still
                // written, but the page is only told "sdcard".
                if (super.getIntent().getType() != null && super.getIntent().getType().trim().startsWith("image")) {
                    Log.d("ONCREATE", super.getIntent().getExtras().toString());

                    Uri uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);

                    String res = convertURIToTempFile(uri);

                    Log.d("ONCREATE", "url: " + res);

                    urlToLoad += "?preloadImageURI=sdcard";
                }
            }
            // Reloads on every new intent while launchUrl lacks index.php, even when nothing was
            // appended and urlToLoad equals launchUrl.
            super.loadUrl(urlToLoad);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs this class's init override, which calls CordovaActivity.init and attaches the
        // keyboard listener to appView before any URL is loaded.
        super.init();

        String page = null;
        String index = null;
        String displayName = null;
        String urlToLoad = launchUrl;
        int currentapiVersion = Build.VERSION.SDK_INT;
        Log.d("ONCREATE", Integer.toString(currentapiVersion));
        // Only view-style actions are parsed as links; any other intent, including a plain
        // launcher start, falls through to the shared-image checks.
        if (super.getIntent() != null && super.getIntent().getAction() != null && (super.getIntent().getAction().toLowerCase().contains("view") || super.getIntent().getAction().toLowerCase().contains("com.facebook.application"))) {
            String urlParams = super.getIntent().getDataString();
            String[] separatedURL = urlParams.split("/");

            if (separatedURL.length >= 5) {
                page = separatedURL[3];
                index = separatedURL[4];

                if (separatedURL.length > 5) {
                    if (separatedURL[5].indexOf("?") > -1)
                        displayName = separatedURL[5].substring(0, separatedURL[5].indexOf("?"));
                    else
                        displayName = separatedURL[5];
                }
            }

            if (urlParams.indexOf('?') > -1) {
                urlParams = urlParams.substring(urlParams.indexOf('?') + 1).replaceAll("%26", "&");
                if (page != null && index != null && displayName != null)
                    urlToLoad += "?page=" + page + "&index=" + index + "&displayName=" + displayName + "&" + urlParams;
                else
                    urlToLoad += "?" + urlParams;
            } else if (page != null && index != null && displayName != null) {
                urlToLoad += "?page=" + page + "&index=" + index + "&displayName=" + displayName;
            } else if (separatedURL.length == 5) {
                if (separatedURL[3].equals("user"))
                    urlToLoad += "?page=profile&name=" + index;
                else
                    urlToLoad += "?page=" + page + "&name=" + index;
            }
        } else if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            if (super.getIntent().getClipData() != null && super.getIntent().getType().trim().startsWith("image")) {
                Log.d("ONCREATE", "intent toString: " + super.getIntent().getClipData().getItemAt(0).getUri().toString());

                String res = convertURIToTempFile(super.getIntent().getClipData().getItemAt(0).getUri());

                // The value passed on is segment 3 of the cache path split on "/", counting the
                // empty segment before the leading slash as 0.
                urlToLoad += "?preloadImageURI=" + res.split("/")[3];
                Log.d("ONCREATE", "url: " + urlToLoad);
            } else
                Log.d("ONCREATE", "intent type: " + super.getIntent().getType());
        } else {
            if (super.getIntent().getType() != null && super.getIntent().getType().trim().startsWith("image")) {
                Log.d("ONCREATE", super.getIntent().getExtras().toString());

                Uri uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);

                String res = convertURIToTempFile(uri);

                Log.d("ONCREATE", "url: " + res);

                // The converted file is not named in the URL here; the page only gets the fixed
                // marker "sdcard".
                urlToLoad += "?preloadImageURI=sdcard";
            }
        }

        // Starting the service with the initialize action makes it post its media notification.
        // The receiver registration requires senders to hold the package's SERVICE_NOTIFICATION
        // permission.
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            Intent mediaIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
            mediaIntent.setAction(ACTION_INITIALIZE);
            startService(mediaIntent);
            IntentFilter activityMessageIntentFilter = new IntentFilter(getPackageName() + ".ServiceNotification");
            // SYSTEM_HIGH_PRIORITY places this receiver ahead of the service's priority -1
            // receiver in the ordered broadcast.
            activityMessageIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            registerReceiver(mlocalBroadcastMessageReceiver, activityMessageIntentFilter, getPackageName() + ".permission.SERVICE_NOTIFICATION", null);
        }
        Log.d("TESTACTIVITY", urlToLoad);
        super.loadUrl(urlToLoad);
    }

    /**
     * Re-encodes the image behind uri as JPEG at quality 80 into the fixed file tempimg.jpg in the
     * external cache directory, overwriting any earlier file. It returns that path whether or not
     * the write succeeded. The media-store path is looked up only for logging. If decodeStream
     * returns null, compress throws, and the catch logs the error.
     */
    private String convertURIToTempFile(Uri uri) {
        String realPath = getRealPathFromURI(uri);
        String tempPath = super.getExternalCacheDir() + "/" + "tempimg" + ".jpg";

        Log.d("ONCREATE", "realPath: " + realPath);
        Log.d("ONCREATE", "temppath: " + tempPath);

        OutputStream os = null;
        try {
            os = new FileOutputStream(tempPath);
            Bitmap b = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));

            b.compress(Bitmap.CompressFormat.JPEG, 80, os);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ONCREATE", "error: " + e.getMessage());
        } finally {
            // Closing in finally releases the file even when decoding fails; a failure to close is
            // only printed.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tempPath;
    }

    /**
     * Reads the MediaStore DATA column of the first row for contentUri. It returns null when the
     * query gives no cursor, has no rows or throws, and always closes the cursor.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        String res = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            }
        } catch (Exception e) {
            Log.d("ONCREATE", "error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Unregisters only on Lollipop and later, matching where onCreate registered, then stops
     * MediaPlayerService, whose onDestroy ends the process with System.exit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            unregisterReceiver(mlocalBroadcastMessageReceiver);
        stopService(new Intent(this, MediaPlayerService.class));
    }
}
