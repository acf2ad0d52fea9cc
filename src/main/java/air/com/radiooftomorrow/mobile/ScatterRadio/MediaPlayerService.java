/*
 * Lollipop-and-later service that keeps a foreground media notification with Play, Stop and Next
 * buttons and relays button presses to the activity. Each button fires a PendingIntent back to
 * this service. onStartCommand hands the intent to handleIntent, which sends an ordered
 * "<package>.ServiceNotification" broadcast carrying the matching MediaCommand. The service's own
 * receiver runs after ListenerApp's: on station_change it rebuilds the notification with the new
 * station name, and when a broadcast has no extras it opens the app's launch activity. stationName
 * is the state shared by the receiver and both notification builders.
 */
package air.com.radiooftomorrow.mobile.ScatterRadio;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaPlayerService extends Service {
    public final String ACTION_PLAY = "action_play";
    public final String ACTION_NEXT = "action_next";
    public final String ACTION_STOP = "action_stop";
    public final String ACTION_INITIALIZE = "initialize";
    public final String ACTION_STATION_CHANGE = "station_change";

    /**
     * Content text of every notification; empty until a station_change message supplies "station".
     */
    String stationName = "";

    private BroadcastReceiver mlocalBroadcastMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle messageBundle = intent.getExtras();
            if (messageBundle != null) {
                String mediaAction = messageBundle.getString("MediaCommand", "");
                if (mediaAction.equalsIgnoreCase(ACTION_STATION_CHANGE)) {
                    // A message without a "station" extra sets this to null.
                    stationName = messageBundle.getString("station");

                    // Reposts under the same id 1, replacing the current notification, always with
                    // Play as the first action.
                    buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));
                }
            } else {

                // No extras is the case for the broadcast that handleIntent sends after
                // initialize, so starting the service starts the package's launch activity.
                PackageManager pm = getApplicationContext().getPackageManager();

                try {
                    Intent i = pm.getLaunchIntentForPackage(context.getApplicationInfo().packageName);
                    if (i != null)
                        getApplicationContext().startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Priority -1 puts this receiver after ListenerApp's in ordered broadcasts, so it sees
        // only what the activity did not abort; the permission limits which senders are delivered.
        IntentFilter serviceMessageIntentFilter = new IntentFilter(getPackageName() + ".ServiceNotification");
        serviceMessageIntentFilter.setPriority(-1);
        registerReceiver(mlocalBroadcastMessageReceiver, serviceMessageIntentFilter, getPackageName() + ".permission.SERVICE_NOTIFICATION", null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Null intents or actions are ignored. Every other action, unknown ones included, sends the
     * ordered broadcast. Only play, next and stop add a MediaCommand extra; initialize posts the
     * notification and broadcasts with no extras.
     */
    private void handleIntent( Intent intent ) {
        if( intent == null || intent.getAction() == null ) {
            return;
        }

        String action = intent.getAction();
        Intent messageIntent = new Intent(getPackageName() + ".ServiceNotification");
        if(action.equalsIgnoreCase(ACTION_INITIALIZE))  {
            buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));
        } else if( action.equalsIgnoreCase( ACTION_PLAY )) {
            messageIntent.putExtra("MediaCommand", ACTION_PLAY);
        } else if( action.equalsIgnoreCase( ACTION_NEXT )) {
            messageIntent.putExtra("MediaCommand", ACTION_NEXT);
        } else if( action.equalsIgnoreCase( ACTION_STOP )) {
            messageIntent.putExtra("MediaCommand", ACTION_STOP);
        }
        sendOrderedBroadcast(messageIntent, null);
    }

    /**
     * All buttons use request code 1 and flags 0. They stay separate PendingIntents because their
     * actions differ, and that action is what onStartCommand later receives.
     */
    Notification.Action generateAction( int icon, String title, String intentAction ) {
        Intent intent = new Intent( getApplicationContext(), MediaPlayerService.class );
        intent.setAction( intentAction );
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new Notification.Action.Builder( icon, title, pendingIntent ).build();
    }

    /**
     * Posts under id 1, the same id startForeground uses, so it replaces the foreground
     * notification. The given action fills slot 0, followed by Stop and Next; the compact view
     * shows all three.
     */
    void buildNotification(Notification.Action action) {
        Notification.MediaStyle style = new Notification.MediaStyle();

        Notification.Builder builder = new Notification.Builder( this )
                .setSmallIcon(getResources().getIdentifier("listener_iphone_icon", "drawable", getPackageName()))
                .setContentText(stationName)
                .setStyle(style)
                .setShowWhen(false);
        builder.addAction(action);
        builder.addAction(generateAction(getResources().getIdentifier("ic_media_stop", "drawable", getPackageName()), "Stop", ACTION_STOP));
        builder.addAction(generateAction(android.R.drawable.ic_media_next, "Next", ACTION_NEXT));
        style.setShowActionsInCompactView(0, 1, 2);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Returns 0 below Lollipop, where no intent is handled and the service never enters the
        // foreground; otherwise it returns the base class result.
        int res = 0;
        int currentAPIVersion = Build.VERSION.SDK_INT;
        Notification.MediaStyle style = new Notification.MediaStyle();

        Notification.Builder builder = new Notification.Builder( this )
                .setSmallIcon(getResources().getIdentifier("listener_iphone_icon", "drawable", getPackageName()))
                .setContentText( stationName )
                .setStyle(style)
                .setShowWhen(false);
        builder.addAction( generateAction( android.R.drawable.ic_media_play, "Play", ACTION_PLAY ) );
        builder.addAction( generateAction( getResources().getIdentifier("ic_media_stop", "drawable", getPackageName()), "Stop", ACTION_STOP ) );
        builder.addAction( generateAction( android.R.drawable.ic_media_next, "Next", ACTION_NEXT ) );
        style.setShowActionsInCompactView(0, 1, 2);
        if (currentAPIVersion >= Build.VERSION_CODES.LOLLIPOP) {
            handleIntent( intent );
            // handleIntent runs first, so the notification it posts for initialize is immediately
            // replaced by this Play/Stop/Next one under the same id.
            startForeground( 1, builder.build() );
            res = super.onStartCommand(intent, flags, startId);
        }
        return res;
    }

    @Override
    public void onDestroy()
    {
        // Clears every notification of the app and unregisters the receiver before stopping;
        // System.exit then ends the whole process, activity included.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();
        unregisterReceiver(mlocalBroadcastMessageReceiver);
        stopForeground( true );
        stopSelf();
        super.onDestroy();
        System.exit(0);
    }
}
