package scatter.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

/**
 * The same context and intent are forwarded in order, first to the AdWords receiver and then to
 * the Analytics receiver.
 */
public class CustomInstallReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
      // Forward the install referral to both the AdWords and the Analytics receivers
      new InstallReceiver().onReceive(context, intent);
      new CampaignTrackingReceiver().onReceive(context, intent);
  }
}
