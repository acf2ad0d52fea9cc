/*
 * Robolectric tests that start ListenerApp through the WebPage helper with different intents and
 * check what the activity does. They cover the start page URL and the query built from deep links
 * or a shared image, the MediaPlayerService start and ServiceNotification receiver, the launcher
 * badge reset, the Facebook activation event, fullscreen and visibility, keyboard events sent to
 * the page, and teardown. Each test builds its own activity from a launch or main intent or from
 * the link and sharedImage helpers.
 */
package air.com.radiooftomorrow.mobile.ScatterRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import com.facebook.AppEventsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListenerAppTest {
    /**
     * Every loaded URL starts with this asset page, and the tests append the expected query to it.
     */
    static final String START = "file:///android_asset/www/index.html";
    final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void launchLoadsStartPageAndStartsService() {
        // The package's launch intent, as the home screen sends it, must load the plain start page
        // with no query.
        WebPage page = new WebPage(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertEquals(START, page.url());
        // Launching must start MediaPlayerService with the initialize action and register a
        // receiver for the package's ServiceNotification broadcast.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals("initialize", started.getAction());
        assertEquals(MediaPlayerService.class.getName(), started.getComponent().getClassName());
        assertTrue(shadowOf(context).hasReceiverForIntent(new Intent(context.getPackageName() + ".ServiceNotification")));
    }

    /**
     * The action is a parameter so tests can show that links are read whatever action carries
     * them.
     */
    static Intent link(String action, String url) {
        return new Intent(action, Uri.parse(url));
    }

    @Test
    public void deepLinksBecomeStartPageQuery() {
        // Path segments map to query keys: station/7/Jazz becomes
        // page=station&index=7&displayName=Jazz, and the link's own query a=b is kept after them.
        assertEquals(START + "?page=station&index=7&displayName=Jazz&a=b",
                new WebPage(link(Intent.ACTION_VIEW, "scatterradio://host/station/7/Jazz?a=b")).url());
        assertEquals(START + "?page=station&index=7&displayName=Jazz",
                new WebPage(link(Intent.ACTION_VIEW, "scatterradio://host/station/7/Jazz")).url());
        // A Facebook application action with the path user/anna gives page=profile&name=anna.
        assertEquals(START + "?page=profile&name=anna",
                new WebPage(link("com.facebook.application.123", "scatterradio://host/user/anna")).url());
        // Without a path only the link's query is passed on, and a station path lacking index and
        // name adds nothing.
        assertEquals(START + "?a=b", new WebPage(link(Intent.ACTION_VIEW, "scatterradio://host?a=b")).url());
        assertEquals(START, new WebPage(link(Intent.ACTION_VIEW, "scatterradio://host/station")).url());
    }

    /**
     * Makes an ACTION_SEND intent for a 4x4 PNG, served by Robolectric's content resolver under a
     * MediaStore-style content URI placed in the clip data rather than in EXTRA_STREAM.
     */
    static Intent sharedImage() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png");
        intent.setClipData(ClipData.newRawUri("image", uri));
        return intent;
    }

    @Test
    public void sharedImageIsSavedAsJpegForThePage() throws Exception {
        WebPage page = new WebPage(sharedImage());
        File temp = new File(context.getExternalCacheDir(), "tempimg.jpg");
        // The query carries the fourth element of the cached file's path split on slashes, so the
        // test cuts the path the same way; the file must hold JPEG bytes, which start with FF D8.
        assertEquals(START + "?preloadImageURI=" + temp.getPath().split("/")[3], page.url());
        byte[] jpeg = Files.readAllBytes(temp.toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Registering NoDataColumnProvider under the media authority makes a query on the shared
        // URI yield only a display name, and the second share must still give the same URL.
        Robolectric.buildContentProvider(NoDataColumnProvider.class).create("media");
        assertEquals(START + "?preloadImageURI=" + temp.getPath().split("/")[3], new WebPage(sharedImage()).url());
    }

    /** A provider, like a file provider, that answers only the columns it has, and no MediaStore data column. */
    public static class NoDataColumnProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Projection and selection are ignored; the answer is one row holding only a display name,
         * so code looking for another column finds none.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"shared.png"});
            return cursor;
        }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void newIntentReloadsThePage() {
        // A main intent carries no link, so the page starts without a query, and each later
        // newIntent must reload it with the new intent's query.
        WebPage page = new WebPage(new Intent(Intent.ACTION_MAIN));
        page.controller.newIntent(link(Intent.ACTION_VIEW, "scatterradio://host/user/anna"));
        assertEquals(START + "?page=profile&name=anna", page.url());
        // loaded() replays page start, page finish and the bridge opening after a reload, so the
        // next step sees a ready page.
        page.loaded();
        page.controller.newIntent(sharedImage());
        assertTrue(page.url().startsWith(START + "?preloadImageURI="));
        page.loaded();
    }

    @Test
    public void resumeClearsBadgeReportsActivationAndPauseHidesActivity() throws Exception {
        // The launcher receiver for BADGE_COUNT_UPDATE is registered before the activity starts,
        // so a receiver is there when the badge broadcast goes out.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        WebPage page = new WebPage(new Intent(Intent.ACTION_MAIN));
        // The first broadcast must set badge_count to 0; the default of -1 would show a missing
        // extra.
        Intent badge = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        // The Facebook logger keeps its context in a static field, and its persisted events file
        // is where activation events land after onContextStop writes them out.
        Context sdkContext = ReflectionHelpers.getStaticField(AppEventsLogger.class, "applicationContext");
        File events = sdkContext.getFileStreamPath("AppEventsLogger.persistedevents");
        String activation = "\"_eventName\":\"fb_mobile_activate_app\"", persisted = "";
        // The event may not be written yet, so the loop flushes and rereads every 50 ms for up to
        // about five seconds.
        for (int i = 0; i < 100 && !persisted.contains(activation); i++) {
            Thread.sleep(50);
            AppEventsLogger.onContextStop();
            // ISO-8859-1 maps each byte to one char, so any bytes in the file can be searched as
            // text.
            persisted = new String(Files.readAllBytes(events.toPath()), "ISO-8859-1");
        }
        assertTrue(persisted.contains(activation));
        // Resuming must set the static activityVisible flag and make the window fullscreen, and
        // pausing must clear the flag.
        assertTrue(RadioOfTomorrowActivity.activityVisible);
        assertTrue((page.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        page.controller.pause();
        assertFalse(RadioOfTomorrowActivity.activityVisible);
    }

    @Test
    public void keyboardShowAndHideReachThePage() throws Exception {
        WebPage page = new WebPage(new Intent(Intent.ACTION_MAIN));
        // Shrinking the default display by 300 pixels and dispatching a global layout must report
        // a 300 pixel keyboard to the page, and restoring the height must send keyboardhide.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = page.webView.getRootView().getHeight();
        display.setHeight(height - 300);
        page.webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(page.messages().contains("cordova.fireWindowEvent('keyboardshow', { 'keyboardHeight':300});"));
        display.setHeight(height);
        page.webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(page.messages().contains("cordova.fireWindowEvent('keyboardhide')"));
    }

    @Test
    public void destroyUnregistersReceiverAndStopsService() {
        WebPage page = new WebPage(new Intent(Intent.ACTION_MAIN));
        // Driving the activity through pause, stop and destroy must unregister the
        // ServiceNotification receiver and stop MediaPlayerService.
        page.controller.pause().stop().destroy();
        assertFalse(shadowOf(context).hasReceiverForIntent(new Intent(context.getPackageName() + ".ServiceNotification")));
        assertEquals(MediaPlayerService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }
}
