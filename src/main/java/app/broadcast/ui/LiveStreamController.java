/*
 * Drives playback of one live stream. startStream picks a receiver by URL scheme, links it through
 * the session's packet pipeline to the video and audio decoders, and starts the receiver thread,
 * the send loop worker and the audio decoder. attachTextureView calls it at most once, then on the
 * UI thread puts a fresh PreviewView into the stream's player view and posts a DeferredStreamTask.
 * The shared playerListener reacts to events: buffering changes post UI tasks, and onReady starts
 * or restarts the video decoder on the texture's surface. moveToPlayerView moves that surface to
 * another PlayerView and resets the decoder, so the next onReady takes the restart path.
 */
package app.broadcast.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.erra.dating.app.R;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.PlayerView;

import app.base.ui.BaseActivity;
import app.image.LayoutUtils;
import app.media.stream.PacketPipeline;
import app.media.stream.PlayerEventListener;
import app.media.stream.PreviewView;
import app.media.stream.ReceiverThread;
import app.media.stream.SendLoop;
import app.media.stream.SrtReceiver;
import app.media.stream.StreamReceiver;
import app.media.stream.StreamSession;
import app.media.stream.UdpReceiver;
import app.support.CrashReporter;
import app.support.DateUtils;

import java.nio.Buffer;

public class LiveStreamController {
	
	public BaseActivity activity;
	public StreamSession session;
	
	public PlaybackController.PlayerState streamInfo;
	public PreviewView textureView;
	public boolean isActive;
	public PlaybackController settings;
	
	public AnalyticsListener analyticsListener;
	
	public boolean lowLatency;
	public boolean isInPlayerView;
	public boolean isBuffering;
	public ImageView loadingImage;
	// Set after every start attempt, so attachTextureView starts the stream only once
	public boolean hasFailed;
	
	/**
	 * Field initializers such as playerListener run before this body, so its owner can be set here
	 * to point back at this controller.
	 */
	public LiveStreamController(BaseActivity activity, PlaybackController settings, PlaybackController.PlayerState streamInfo,AnalyticsListener analyticsListener, boolean useLowLatency) {
		this.activity = activity;
		this.session = new StreamSession();
		
		this.settings = settings;
		this.streamInfo = streamInfo;
			
		this.analyticsListener = analyticsListener;
		this.lowLatency = useLowLatency;
		this.playerListener.owner = this;
	}
	
	/**
	 * Handed to the SRT receiver, to both decoders' muxers and to each new PreviewView, so all
	 * their events land here.
	 */
	public PlayerEventListener playerListener = new PlayerEventListener() {		
		public void onBufferingStart() {
			try {
				if(analyticsListener != null) {
					// Locking on analyticsListener makes the isBuffering check-and-set atomic, so
					// repeated start or end events post the UI tasks only once per change; with a
					// null analyticsListener, buffering events are ignored.
					synchronized (analyticsListener) {
						if(!isBuffering) {
							isBuffering = true;
							
							activity.runOnUiThread(new PlayingStateNotifier(LiveStreamController.this, false));
							activity.runOnUiThread(new SetVisibilityTask(LiveStreamController.this, true));
						}
					}
				}
			}catch (Exception e) {
				CrashReporter.report(e, true);
			}
		}
		
		public void onBufferingEnd() {
			try {
				if(analyticsListener != null) {
					synchronized (analyticsListener) {
						if(isBuffering) {
							isBuffering = false;
							
							activity.runOnUiThread(new PlayingStateNotifier(LiveStreamController.this, true));
							activity.runOnUiThread(new SetVisibilityTask(LiveStreamController.this, false));
						}
					}
				}
				
			}catch (Exception e) {
				CrashReporter.report(e, true);
			}
		}
		
		public void onReady() {
			
			try {
				
				// After moveToPlayerView the decoder was reset, so it is restarted on the new
				// surface; otherwise it is started for the first time, and a start failure is only
				// printed.
				if(isInPlayerView) {
					Surface surface = textureView.getSurface();
					session.videoDecoder.surface = surface;
					session.videoDecoder.restart();
				}else {
					Surface surface = textureView.getSurface();
					try {
						session.videoDecoder.surface = surface;
						session.videoDecoder.start();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Clearing both values means the next onReady takes the plain start path unless
				// the view is moved again.
				retryCount = 0;
				isInPlayerView = false;
				
			}catch (Exception e) {
				CrashReporter.report(e, true);
			}
		}
		
		public void onError(int what) {
			
			// Codes 100 and 101 each show a toast; any other code is ignored.
			switch (what) {
			case 100:
				activity.showToast("MediaCodec is not created. Please try again");
				break;
				
			case 101:
				activity.showToast("MediaCodec is not supported. Please upgrade your android version or install H265 media codec to your phone");
				break;
				
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Adds a 40dp square ImageView, centred and initially GONE, to the container, and keeps it in
	 * scope.loadingImage.
	 */
	public static void addLoadingImage(LiveStreamController scope, FrameLayout container) {
		
		scope.loadingImage = new ImageView(container.getContext());
		int size = LayoutUtils.dpToPx(container.getContext(), 40);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
		params.gravity = Gravity.CENTER;
		scope.loadingImage.setLayoutParams(params);
		scope.loadingImage.setImageResource(R.drawable.progressbar_live_stream);
		scope.loadingImage.setVisibility(View.GONE);
		
		container.addView(scope.loadingImage);
	}
	
	/**
	 * Returns the first PreviewView child of the player view, or null when there is none, when the
	 * player view is null, or when the lookup throws, which is reported.
	 */
	public PreviewView findTextureView() {
		try {
			if(this.streamInfo.playerView != null) {
				for (int i = 0; i < this.streamInfo.playerView.getChildCount(); i++) {
					if(this.streamInfo.playerView.getChildAt(i) instanceof PreviewView)
						return (PreviewView)this.streamInfo.playerView.getChildAt(i);
				}
			}
			
		}catch (Exception e) {
			CrashReporter.reportError(e);
		}
		return null;
	}
	
	/**
	 * Marks the controller inactive and starts the stream unless a start was already tried. The
	 * new thread only hands the view work back to the UI thread, so that work runs later rather
	 * than inside this call.
	 */
	public void attachTextureView() {
		try {
			
			this.isActive = false;
			
			if(!this.hasFailed) {
				startStream(this.streamInfo.url);
			}
			
			// Without a player view no texture view is built, but the stream has still been
			// started above.
			boolean findById = this.streamInfo.playerView == null;
			if(!findById) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								try {
									LiveStreamController scope = LiveStreamController.this;
									
									if(scope.streamInfo.playerView != null) {
										
										DateUtils.currentTimeMillis();
										
										scope.textureView = findTextureView();
										
										// Any earlier PreviewView is removed first, so only one
										// stays attached to the player view.
										if(scope.textureView !=null) {
											scope.streamInfo.playerView.removeView(scope.textureView);
										}
										
										scope.textureView = new PreviewView(activity, playerListener, false);
										scope.textureView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
										
										scope.streamInfo.playerView.addView(scope.textureView);
										
										// Posting to the player view runs DeferredStreamTask after
										// the new view has been added.
										scope.streamInfo.playerView.post(new DeferredStreamTask(scope));
									}
									
								}catch (Exception e) {
									CrashReporter.report(e, true);
								}

							}
						});
					}
				}).start();
			}
			
		}catch (Exception e) {
			CrashReporter.report(e, true);
		}
	}
	
	/**
	 * Does nothing until the audio decoder and its playback object exist.
	 */
	public void setVolume(float volume) {
		if(this.session != null && this.session.audioDecoder != null && this.session.audioDecoder.playback != null)
			this.session.audioDecoder.playback.setVolume(volume);
	}
	
	/**
	 * Video decoding is not started here; it begins in onReady once the texture surface exists.
	 */
	public void startStream(String netUrl) {
		
		StreamReceiver receiver;
		
		// -1 means unknown bandwidth and is kept below API level 23 or when the query throws,
		// which is reported.
		int defaultBandwidth = -1;
		try {
		if (Build.VERSION.SDK_INT>=23) {
                ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                defaultBandwidth = nc.getLinkDownstreamBandwidthKbps();
            }
		}catch (Exception e) {
			CrashReporter.report(e, true);
		}
		
		if (netUrl.startsWith("udp://")) {
			
			this.session.receiver = new UdpReceiver();
			
        }else if (netUrl.startsWith("srt://")) {
        	this.session.receiver = new SrtReceiver(this.playerListener, null, this.lowLatency, false, defaultBandwidth);
        }else {
        	Log.i(this.session.tag, String.format("wrong netUrl='%s'", netUrl));
        	this.hasFailed = true;
        	return ;
        }
		
		this.session.videoDecoder.attachMuxer(this.playerListener);
		this.session.audioDecoder.attachMuxer(this.playerListener);
        
        PacketPipeline pipe = this.session.pipeline;
        
        receiver = this.session.receiver;
        pipe.videoSink.decoder = this.session.videoDecoder;
		pipe.audioSink.decoder = this.session.audioDecoder;
		// The pipeline and its decoders are wired before connect and before the receiver thread
		// starts.
		receiver.pipeline = pipe;
		
		receiver.connect(netUrl, false);
				
		StreamReceiver threadReceiver = this.session.receiver;
		
		ReceiverThread receiverThread = new ReceiverThread(threadReceiver);
		receiverThread.start();
		
		// Reset the pipeline's queues and shared buffer before the send loop starts
		pipe.audioQueue.timer.reset();
		pipe.audioQueue.store.items.clear();
		pipe.videoQueue.timer.reset();
		pipe.videoQueue.store.items.clear();
		// The frame list and current buffer are cleared under sharedBuffer.lock; Buffer.clear only
		// resets position and limit, and the bytes are not erased.
		synchronized (pipe.sharedBuffer.lock) {
			pipe.sharedBuffer.frames.clear();
			if (pipe.sharedBuffer.current != null) {
				((Buffer) pipe.sharedBuffer.current.data).clear();
			}
		}
		
		// Because Thread.start happens-before the new thread's actions, the send loop sees running
		// as true.
		pipe.running = true;
		
		pipe.worker = new Thread(new SendLoop(pipe));
		pipe.worker.start();
		
		this.session.audioDecoder.start();
		
		this.hasFailed = true;
	}
	
	/**
	 * Acts only when a player view exists and the API level is at least 23. It sets isInPlayerView
	 * so the next onReady restarts the decoder, resets the decoder, hides the old parent and adds
	 * the same PreviewView to the given PlayerView.
	 */
	public void moveToPlayerView(PlayerView playerView) {
		
		if(this.streamInfo.playerView != null) {
			if(Build.VERSION.SDK_INT>=23) {

				isInPlayerView = true;
				this.session.videoDecoder.reset();
				PlayerView temp = (PlayerView)this.textureView.getParent();
				if(temp != null) {
					temp.removeView(this.textureView);
					temp.setVisibility(View.GONE);
				}
				
				// The texture view's own listener is attached again before it joins the new
				// parent.
				this.textureView.setSurfaceTextureListener(this.textureView.listener);
				playerView.setVisibility(View.VISIBLE);
				
				playerView.addView(textureView);
				this.textureView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			}
		}
		
	}
	
	/**
	 * Within this class it is only reset, in onReady.
	 */
	public int retryCount = 0;

	/**
	 * Stops the stream's decoders, then hides the in-progress layout on the UI thread.
	 */
	public static class StopPlaybackTask implements Runnable {
		public final LiveStreamController owner;

		public StopPlaybackTask(LiveStreamController owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// A failure while stopping the decoders is reported but does not stop the UI refresh
			// that follows.
			try {
				owner.isActive = false;
				owner.session.videoDecoder.stop();
				owner.session.audioDecoder.stop();
			} catch (Exception e) {
				CrashReporter.instance.report(e, true);
			}
			owner.activity.runOnUiThread(new RefreshTask(this));
		}
	}
}
