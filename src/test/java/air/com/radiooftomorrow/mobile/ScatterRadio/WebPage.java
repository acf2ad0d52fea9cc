package air.com.radiooftomorrow.mobile.ScatterRadio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** ListenerApp started with an intent, and its start page as cordova.js drives it through Cordova's bridge. */
public class WebPage {
    public final ActivityController<ListenerApp> controller;
    public final ListenerApp app;
    public final WebView webView;
    public final CordovaWebView cordovaWebView;
    private int secret;
    private int callbacks = 0;
    private final StringBuilder pending = new StringBuilder();

    public WebPage(Intent intent) {
        // setup runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(ListenerApp.class, intent).setup();
        app = controller.get();
        // The app must give its web view id 100.
        webView = (WebView) app.findViewById(100);
        cordovaWebView = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView();
        loaded();
    }

    public String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The web view has loaded the page (which ends Cordova's load timeout) and cordova.js opened the bridge. */
    public void loaded() {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url(), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url());
        JsPromptResult result = new JsPromptResult(r -> { });
        // gap_init:0 is cordova.js opening the bridge; the answer is the secret every later exec
        // and poll must pass.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, url(), "", "gap_init:0", result);
        // A reload makes a new secret, hence loaded() after each one.
        secret = Integer.parseInt(result.getStringResult());
    }

    /** cordova.exec(service, action, args); what the call answers at once joins the messages. */
    public void exec(String service, String action, String args) throws Exception {
        // Callback ids are the service plus a running count, such as StreamPlayer1.
        String answer = bridge().exec(secret, service, action, service + (++callbacks), args);
        if (answer != null) {
            pending.append(answer);
        }
    }

    /** What Cordova has handed the page since the last look, waiting up to five seconds for something to come. */
    public String messages() throws Exception {
        // Up to 100 tries, 50 ms apart after the first: about five seconds.
        for (int i = 0; i < 100 && pending.length() == 0; i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            shadowOf(Looper.getMainLooper()).idle();
            String polled = bridge().retrieveJsMessages(secret, false);
            if (polled != null) {
                pending.append(polled);
            }
        }
        String messages = pending.toString();
        // Emptied so each call returns only new messages.
        pending.setLength(0);
        return messages;
    }

    private ExposedJsApi bridge() {
        return (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }
}
