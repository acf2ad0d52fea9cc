/*
 * Cordova plugin that plays an audio stream with one MediaPlayer and pushes stream metadata to
 * JavaScript. setCallbackReference must run first: it creates the player, wires its listeners and
 * stores the callback for metadata. playStream prepares a URL asynchronously, and the prepared
 * listener starts playback. metadataOn fetches metadata in a background task and posts the text to
 * the stored callback.
 */
package scatter.plugins;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class StreamPlayer extends CordovaPlugin {

	/**
	 * Null until setCallbackReference runs; playStream and stopStream both act on this one
	 * instance.
	 */
	private MediaPlayer player = null;
	/**
	 * Set by both metadataOn and setCallbackReference; the later of the two receives metadata
	 * results.
	 */
	private CallbackContext cbstore = null;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
				if (action.equals("initWithWebView") || action.equals("pluginInitialize")) {

				}
				else if (action.equals("metadataOn")) {
					this.cbstore = callbackContext;
					MetadataTask mTask = new MetadataTask();
					URL[] metadataURLs = new URL[1];
					try {
						PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "metadata started?");
						pluginResult.setKeepCallback(true);
						Log.d("METADATA TASK", "starting1");
						// Uses the MetadataUrl preference, falling back to a built-in default; a
						// malformed value lands in the catch below, which replies
						// MALFORMED_URL_EXCEPTION.
						metadataURLs[0] = new URL(preferences.getString("MetadataUrl", "http://203.0.113.10:1935/ExampleRadio/SoundBytes/lbmusicstream/playlist.m3u8"));
						Log.d("METADATA TASK", "starting2");
						mTask.execute(metadataURLs);
					} catch (MalformedURLException e) {
						Log.e("METADATA TASK", e.getMessage());
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.MALFORMED_URL_EXCEPTION));
					}
				}
				else if (action.equals("metadataOff")) {

				}
				else if (action.equals("playStream")) {
					// Runs on the Cordova thread pool so execute returns at once; each of the four
					// named exception types is reported as JSON_EXCEPTION on this call's callback,
					// and anything else is only logged.
					cordova.getThreadPool().execute(new Runnable() {
						public void run() {
							try {
				        String stationName = args.getString(0);
								Log.d("METADATA TASK", stationName);
								// reset puts the player back in the idle state that setDataSource
								// requires, so a new station can replace the current one.
								player.reset();
								player.setDataSource(cordova.getActivity().getApplicationContext(), Uri.parse(stationName));
								player.prepareAsync();
							} catch (JSONException e) {
								callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
								Log.e("MEDIA PLAYER", "A " + e.getMessage());
							} catch (IllegalArgumentException e) {
								callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
								Log.e("MEDIA PLAYER", "B " + e.getMessage());
							} catch (SecurityException e) {
								callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
								Log.e("MEDIA PLAYER", "C " + e.getMessage());
							} catch	(IllegalStateException e) {
								callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
								Log.e("MEDIA PLAYER", "D " + e.getMessage());
							} catch (Exception e) {
								Log.e("MEDIA PLAYER", "F " + e.getMessage());
							}
						}
					});
				}
				else if (action.equals("stopStream")) {
					if (player != null){
						player.reset();
						player.stop();
					}

				}
				else if (action.equals("setCallbackReference")) {
						this.cbstore = callbackContext;
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "a thing"));
						player = new MediaPlayer();
						player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
									@Override
									public boolean onInfo(MediaPlayer mp, int what, int extra) {
										if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
											Log.d("STREAMPLAYER", "info recieved");
										}
										Log.d("STREAMPLAYER", "info recieved");
										return false;
									}
						});

						player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
							@Override
				            public void onBufferingUpdate(MediaPlayer mp, int percent) {
		                  Log.d("STREAMPLAYER", "onBufferingUpdate percent:" + percent);
				            }
						});

						player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
				            public boolean onError(MediaPlayer mp, int what, int extra) {
			                  Log.d("STREAMPLAYER", "onErrorListener what: " + what + " extra: " + extra);
												// Resetting on error returns the player to idle so a
												// later playStream can set a new data source.
												mp.reset();
				                return false;
				            }
						});

						player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

										@Override
										public void onPrepared(MediaPlayer mp) {
												Log.d("STREAMPLAYER", "stream started?");
												// Answers the setCallbackReference call rather than
												// playStream, because this listener captured that
												// callback.
												callbackContext.success("stream started?"); // Thread-safe.
												mp.start();
										}
						});

      }
				else {
					return false;
				}
        return true;
    }

		/**
		 * doInBackground fetches metadata off the UI thread; onPostExecute then runs on the UI
		 * thread and delivers it.
		 */
		protected class MetadataTask	extends AsyncTask<URL,Object,IcyStreamMeta> {
			protected IcyStreamMeta streamMeta;
			protected void  onPostExecute(IcyStreamMeta result) {
					String res = result.getMetadataString();
					PluginResult pr = new PluginResult(PluginResult.Status.OK, res);
					pr.setKeepCallback(true);

					// A null metadata string is only logged, so JavaScript receives nothing for
					// it.
					if(res != null){
							Log.d(MetadataTask.class.toString(),res);
							cbstore.sendPluginResult(pr);
					}
					else {
							Log.d(MetadataTask.class.toString(), "null");
					}
			}
			protected IcyStreamMeta doInBackground(URL...	urls){
					streamMeta =	new IcyStreamMeta(urls[0]);
					try	{
							streamMeta.refreshMeta();
					}
					catch (IOException e){Log.e(MetadataTask.class.toString(),e.getMessage());}
					return streamMeta;
			}
		}
}
