/*
 * Robolectric tests for MediaPlayerService: each one starts the service with an action through
 * start and then checks one result. The checks cover the foreground notification, how its buttons
 * and ServiceNotification broadcasts reach the page through RemoteMediaController, that broadcasts
 * from another package change nothing, and that initializing opens ListenerApp.
 */
package air.com.radiooftomorrow.mobile.ScatterRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import scatter.plugins.RemoteMediaController;

// MediaPlayerService.onDestroy ends the process (System.exit), so no test destroys the service.
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    final Application context = RuntimeEnvironment.getApplication();

    MediaPlayerService start(String action) {
        Intent intent = new Intent(context, MediaPlayerService.class).setAction(action);
        // The service is created and gets one start command with flags 0 and start id 1.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, intent).create().startCommand(0, 1).get();
        // Idling the main looper runs posted work, such as broadcasts and notification updates,
        // before the test checks the results.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Another installed app, which lacks the app's signature permission. */
    Context anotherApp() throws Exception {
        // Only the package name is set, so Robolectric installs the package with no permissions,
        // and its context sends broadcasts as that package.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        return context.createPackageContext(info.packageName, 0);
    }

    /**
     * Looks up a drawable's resource id by name so it can be compared with the icons the
     * notification holds.
     */
    int drawable(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    @Test
    public void initializeShowsMediaNotification() {
        Notification notification = shadowOf(start("initialize")).getLastForegroundNotification();
        // Initialize must post exactly three actions in Play, Stop, Next order, with the app icon
        // as the small icon and the stop drawable on the Stop button.
        assertEquals(3, notification.actions.length);
        assertEquals("Play", notification.actions[0].title);
        assertEquals("Stop", notification.actions[1].title);
        assertEquals("Next", notification.actions[2].title);
        assertEquals(drawable("listener_iphone_icon"), notification.getSmallIcon().getResId());
        assertEquals(drawable("ic_media_stop"), notification.actions[1].getIcon().getResId());
    }

    @Test
    public void notificationButtonsReachThePage() throws Exception {
        // Clearing RemoteMediaController's static cbstore field keeps a callback from an earlier
        // test from catching these commands.
        ReflectionHelpers.setStaticField(RemoteMediaController.class, "cbstore", null);
        WebPage page = new WebPage(new Intent(Intent.ACTION_MAIN));
        start("action_play");
        // Commands reach the page only after setCallbackReference has stored the page's callback;
        // each action started afterwards must arrive as a kept-open success carrying the action
        // name.
        page.exec("RemoteMediaController", "setCallbackReference", "[]");
        assertTrue(page.messages().endsWith("S11 RemoteMediaController1 sstoring remote controller callback context"));
        for (String action : new String[] {"action_play", "action_stop", "action_next"}) {
            start(action);
            // The leading message length is stripped so the rest of the message can be compared
            // whole.
            assertEquals("S11 RemoteMediaController1 s" + action, page.messages().replaceFirst("^\\d+ ", ""));
        }
        Intent notice = new Intent(context.getPackageName() + ".ServiceNotification");
        // A MediaCommand from another package and a station broadcast without a MediaCommand must
        // both leave the page with nothing, which messages() returns only after its five-second
        // wait.
        anotherApp().sendOrderedBroadcast(new Intent(notice).putExtra("MediaCommand", "action_stop"), null);
        context.sendOrderedBroadcast(new Intent(notice).putExtra("station", "Jazz FM"), null);
        assertEquals("", page.messages());
    }

    @Test
    public void stationChangeShowsInNotification() throws Exception {
        start("initialize");
        WebPage page = new WebPage(new Intent(Intent.ACTION_MAIN));
        // stationChange from the page must put the station name into the text of notification 1,
        // and a station_change broadcast from another package must leave that text unchanged.
        page.exec("RemoteMediaController", "stationChange", "[\"Jazz FM\"]");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.messages().contains("S11 RemoteMediaController1 sstoring remote controller callback context"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Jazz FM", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        Intent other = new Intent(context.getPackageName() + ".ServiceNotification").putExtra("MediaCommand", "station_change");
        anotherApp().sendOrderedBroadcast(other.putExtra("station", "Other FM"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jazz FM", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void emptyBroadcastOpensTheApp() {
        // Initializing alone must start ListenerApp as the next activity.
        start("initialize");
        Intent launched = shadowOf(context).getNextStartedActivity();
        assertEquals(ListenerApp.class.getName(), launched.getComponent().getClassName());
    }
}
