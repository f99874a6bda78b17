/*
 * Timer step for a recording countdown whose state lives in BroadcastRecorderService. Each run
 * measures the time since startTime, and once it passes updateIntervalMs the service is marked
 * cancelled. The first run after that builds a new media projection and starts recording. Every
 * later run moves the progress bar and, once the bar is full, asks for finishRecording on the UI
 * thread.
 */
package app.broadcast.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;

import com.mobile.eris.broadcast.BroadcastRecorderService;

import java.util.TimerTask;

import app.support.CrashReporter;
import app.support.DateUtils;

public class RecorderTimerTask extends TimerTask
{
	public final BroadcastRecorderService service;

	public RecorderTimerTask(BroadcastRecorderService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		long now = DateUtils.currentTimeMillis();
		long diff = now - this.service.startTime;

		if (!this.service.cancelled && (diff > this.service.updateIntervalMs))
		{
			this.service.cancelled = true;
		}

		if (this.service.cancelled)
		{
			// Start the screen capture only once
			if (!this.service.finished)
			{
				// Set before the setup, so later runs skip it even if the setup throws.
				this.service.finished = true;

				try
				{
					// Unmute the microphone
					((AudioManager) this.service.broadcastActivity.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(false);

					this.service.releaseProjection();

					// Create a new media projection
					this.service.projectionManager = (MediaProjectionManager) this.service.broadcastActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
					// Uses the result code and data kept on the service, so projection permission
					// must already have been granted when this runs.
					this.service.mediaProjection = this.service.projectionManager.getMediaProjection(this.service.resultCode, this.service.resultData);

					BroadcastRecorderService.RecorderProjectionCallback callback = this.service.projectionCallback = this.service.new RecorderProjectionCallback();
					this.service.mediaProjection.registerCallback(callback, this.service.handler);

					this.service.startRecording();
					this.service.recording = true;
				}
				catch (Exception e)
				{
					CrashReporter.instance.report(e, true);
				}
			}

			// The cast applies before the division, so diff is cut to an int and then divided;
			// 65,500 ms gives a progress of 65.
			this.service.progressBar.setProgress((int) diff / 1000);

			if (this.service.progressBar.getProgress() >= this.service.progressBar.getMax())
			{
				// finishRecording is posted on each run in which the bar is at its maximum.
				this.service.broadcastActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						RecorderTimerTask.this.service.finishRecording();
					}
				});
			}
		}
	}
}
