/*
 * Base Cordova activity that records foreground visibility in a static flag and, on resume, clears
 * the launcher badge and forces fullscreen. It also reports soft-keyboard show and hide to the web
 * page. init attaches a layout listener that compares the root view height with the visible window
 * frame. It fires JavaScript window events when that difference, divided by display density,
 * changes by more than 100.
 */
package air.com.radiooftomorrow.mobile.ScatterRadio;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.facebook.AppEventsLogger;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.cordova.CordovaActivity;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class RadioOfTomorrowActivity extends CordovaActivity {
    /**
     * True between onResume and onPause; being static, it is shared by every instance of this
     * class.
     */
    public static boolean activityVisible=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
    protected void onResume() {
        super.onResume(); // On Resume notify the Application
        activityVisible = true;
        // A count of 0 removes the launcher icon badge.
        ShortcutBadger.applyCount(this, 0);
        AppEventsLogger.activateApp(this); // for facebook
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
	
	@Override
	protected void onPause () {
		super.onPause();
		activityVisible = false;
	}
	
	@Override
    public void init() {
		super.init();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final float density = dm.density;
		appView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		appView.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private int previousHeightDiff = 0;
	    	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
	        public void onGlobalLayout() {
	            Rect r = new Rect();
	            //r will be populated with the coordinates of your view that area still visible.
	            appView.getView().getWindowVisibleDisplayFrame(r);

	            // Example: density 2, root height 1920 and visible frame 1320 give 600 pixels, or
	            // 300 after division, so keyboardshow fires with keyboardHeight 300. When the
	            // frame returns to 1920 the value drops to 0, a fall of 300, and keyboardhide
	            // fires.
	            final int heightDiff = appView.getView().getRootView().getHeight() - (r.bottom - r.top);
	            final int pixelHeightDiff = (int)(heightDiff / density);
	            
	            if (pixelHeightDiff > 100 && pixelHeightDiff != previousHeightDiff) { // if more than 100 pixels, its probably a keyboard...
	            	appView.sendJavascript("cordova.fireWindowEvent('keyboardshow', { 'keyboardHeight':" + Integer.toString(pixelHeightDiff) + "});");
		    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	            } else if (pixelHeightDiff != previousHeightDiff && (previousHeightDiff - pixelHeightDiff) > 100) {
	            	appView.sendJavascript("cordova.fireWindowEvent('keyboardhide')");
		    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	            }
	            // Updated on every layout pass, so an unchanged value never fires an event twice.
	            previousHeightDiff = pixelHeightDiff;
	         }
	    });
	}
}
