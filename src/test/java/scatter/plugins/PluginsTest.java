/*
 * Robolectric tests that drive the StreamPlayer, VersionDisplay and GoogleAppTracking plugins
 * through WebPage's bridge calls and read what comes back to the page or is logged. They also
 * check that one install referrer broadcast reaches both referrer receivers and that
 * AccountAuthenticationService hands out an account authenticator binder. The metadata test runs a
 * local HTTP server, so metadata is read from real HTTP responses.
 */
package scatter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import air.com.radiooftomorrow.mobile.ScatterRadio.AccountAuthenticationService;
import air.com.radiooftomorrow.mobile.ScatterRadio.WebPage;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void streamPlayerPlaysAndStops() throws Exception {
        WebPage page = new WebPage(new Intent(Intent.ACTION_MAIN));
        page.exec("StreamPlayer", "setCallbackReference", "[]");
        // setCallbackReference must answer at once with a one-shot success whose string is 'a
        // thing'.
        assertTrue(page.messages().endsWith("S01 StreamPlayer1 sa thing"));
        String station = "http://127.0.0.1/station.mp3";
        // The station URL is registered with a 60000 ms duration and no preparation delay so the
        // player can prepare it; unknown.mp3 stays unregistered, and playing it must fail with a
        // JSON error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(station)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The plugin's private player field is read directly so the test can watch its state.
        MediaPlayer player = ReflectionHelpers.getField(page.cordovaWebView.getPluginManager().getPlugin("StreamPlayer"), "player");
        page.exec("StreamPlayer", "playStream", "[\"" + station + "\"]");
        // Playback may start only after posted work runs, so the loop idles the main looper every
        // 50 ms for up to about five seconds.
        for (int i = 0; i < 100 && !player.isPlaying(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(player.isPlaying());
        page.exec("StreamPlayer", "stopStream", "[]");
        // stopStream must stop the player at once, with no idling.
        assertFalse(player.isPlaying());
        page.exec("StreamPlayer", "playStream", "[\"http://127.0.0.1/unknown.mp3\"]");
        assertTrue(page.messages().endsWith("F08 StreamPlayer4 sJSON error"));
    }

    @Test
    public void metadataReachesThePage() throws Exception {
        // Port 0 lets the system pick a free port. Every response starts with 16 bytes; only /icy
        // requested with Icy-MetaData: 1 adds icy-metaint 16, a length byte of 2 and the title
        // padded with zeros to 32 bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(new byte[16]);
            if (exchange.getRequestURI().getPath().equals("/icy") && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
                exchange.getResponseHeaders().set("icy-metaint", "16");
                body.write(2);
                body.write(Arrays.copyOf("StreamTitle='Artist - Song';".getBytes("UTF-8"), 32));
            }
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            WebPage page = new WebPage(new Intent(Intent.ACTION_MAIN));
            String stream = "http://127.0.0.1:" + server.getAddress().getPort();
            // The MetadataUrl preference sets the stream that metadataOn reads; /plain sends no
            // icy-metaint header, so no message may come.
            page.cordovaWebView.getPreferences().set("MetadataUrl", stream + "/icy");
            page.exec("StreamPlayer", "metadataOn", "[]");
            // The title must arrive as a kept-open success, with trim having removed its zero
            // padding.
            assertTrue(page.messages().endsWith("S11 StreamPlayer1 sStreamTitle='Artist - Song';"));
            page.cordovaWebView.getPreferences().set("MetadataUrl", stream + "/plain");
            page.exec("StreamPlayer", "metadataOn", "[]");
            assertEquals("", page.messages());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void versionDisplayAnswersVersionName() throws Exception {
        WebPage page = new WebPage(new Intent(Intent.ACTION_MAIN));
        // The action name is not checked; the answer is the version name as a string.
        page.exec("VersionDisplay", "any", "[]");
        assertTrue(page.messages().endsWith("S01 VersionDisplay1 s1.0.0"));
    }

    @Test
    public void googleAppTrackingReportsConversion() throws Exception {
        WebPage page = new WebPage(new Intent(Intent.ACTION_MAIN));
        // Four arguments go to the conversion reporter and appear in the ADWORDS log, while a
        // single argument must fail with a JSON error.
        page.exec("GoogleAppTracking", "track", "[\"123456\", \"signup\", \"1.0\", true]");
        assertEquals("conversion 123456 signup 1.0 true", ShadowLog.getLogsForTag("ADWORDS").get(0).msg);
        page.exec("GoogleAppTracking", "track", "[\"123456\"]");
        assertTrue(page.messages().endsWith("F08 GoogleAppTracking2 sJSON error"));
    }

    @Test
    public void installReferrerReachesBothReceivers() {
        // One INSTALL_REFERRER broadcast must reach both the ADWORDS and the ANALYTICS receiver,
        // and each must log the referrer extra.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("install referrer utm_source=test", ShadowLog.getLogsForTag("ADWORDS").get(0).msg);
        assertEquals("install referrer utm_source=test", ShadowLog.getLogsForTag("ANALYTICS").get(0).msg);
    }

    @Test
    public void accountAuthenticationServiceBindsAuthenticator() throws Exception {
        Intent intent = new Intent("android.accounts.AccountAuthenticator");
        // onBind must return the authenticator's binder, whose interface descriptor is the
        // framework's IAccountAuthenticator.
        IBinder binder = Robolectric.buildService(AccountAuthenticationService.class, intent).create().get().onBind(intent);
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
    }
}
