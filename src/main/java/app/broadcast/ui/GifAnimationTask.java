/*
 * Plays a gift effect for a broadcast. When run, it posts to the host activity's UI thread, where
 * it starts the gift sound if a URL is given. It then asks the shared LottieOverlayManager to show
 * the animation named by tag in the broadcast animation container. Once the animation reports
 * success, the host's players and images are released. Any exception is reported, not rethrown.
 */
package app.broadcast.ui;

import android.widget.RelativeLayout;

import com.erra.dating.app.R;

import app.api.mapper.LottieOverlayManager;
import app.api.mapper.LottieOverlayManager;
import app.api.mapper.ResultCallback;
import app.support.CrashReporter;
import app.support.StringUtils;

public class GifAnimationTask implements Runnable {
					
	public final String url;
	public final Long broadcastId;
	public final String rawIndex;
	public final String tag;
	public final BroadcastEffects host;
	
	public GifAnimationTask(BroadcastEffects activity, String url, Long broadcastId, String index, String tag) {
		this.host = activity;
		this.url = url;
		this.broadcastId = broadcastId;
		this.rawIndex = index;
		this.tag = tag;
		
	}
	
	public void run() {
		
		// The whole body runs on the UI thread because it looks up and changes views.
		this.host.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				try {
					String tempUrl = url;
					if(tempUrl != null) {	
						
						host.playGiftSound(broadcastId, tempUrl, true, false);
						
					}
					
					RelativeLayout container = (RelativeLayout)host.activity.findViewById(R.id.broadcast_gif_animation_view);
					
					
					ResultCallback executeCallback = new ResultCallback() {
						@Override
						public void onSuccesfull(Object... parameters) {
							
							host.releasePlayers();
							host.releaseImages(null, null);
						}
						
						@Override
						public void onFailed(Object... parameters) {
							
						}
						
					};
					
					
					// The index string sets how often the animation repeats: "3" gives a repeat
					// count of 3, while a non-numeric value such as "x" falls back to 1.
					int amount = StringUtils.isNumeric(rawIndex) ? Integer.parseInt(rawIndex) : 1;
					LottieOverlayManager.AnimationConfig config = new LottieOverlayManager.AnimationConfig();
					config.activity = host.activity;
					config.container = container;
					config.animationName = tag;
					config.repeatCount = amount;
					config.listener = executeCallback;

					config.style = "FA";
					
					
					LottieOverlayManager.instance.showAnimation(config);
											
				}catch (Exception e) {
					CrashReporter.report(e, true);
				}
				
			}
		});
		
	}
}
