package air.com.radiooftomorrow.mobile.ScatterRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListenerAppTest {
    @Test
    public void launchLoadsStartPageAndStartsService() {
        Application context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ListenerApp app = Robolectric.buildActivity(ListenerApp.class, launcher).setup().get();
        WebView webView = (WebView) app.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals("initialize", started.getAction());
        assertEquals(MediaPlayerService.class.getName(), started.getComponent().getClassName());
        assertTrue(shadowOf(context).hasReceiverForIntent(new Intent(context.getPackageName() + ".ServiceNotification")));
    }
}
