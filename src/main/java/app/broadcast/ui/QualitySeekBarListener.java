/*
 * Maps a quality slider position to the screen's bitrate, adaptive and HD settings, and records
 * when the user last let go of the slider.
 */
package app.broadcast.ui;

import android.widget.SeekBar;

import app.support.DateUtils;

public class QualitySeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	public final BroadcastScreen owner;

	public QualitySeekBarListener(BroadcastScreen owner)
	{
		this.owner = owner;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Positions 0 and 1 turn adaptive and HD off; positions 2 to 5 turn both on with rising
		// bitrate values. Any other progress changes no setting, but qualityLevel is still stored.
		if (progress == 0)
		{
			owner.setBitrate(13);
			owner.setAdaptive(false);
			owner.setHdEnabled(false);
		}
		else
		if (progress == 1)
		{
			owner.setBitrate(15);
			owner.setAdaptive(false);
			owner.setHdEnabled(false);
		}
		else
		if (progress == 2)
		{
			owner.setBitrate(17);
			owner.setAdaptive(true);
			owner.setHdEnabled(true);
		}
		else
		if (progress == 3)
		{
			owner.setBitrate(20);
			owner.setAdaptive(true);
			owner.setHdEnabled(true);
		}
		else
		if (progress == 4)
		{
			owner.setBitrate(24);
			owner.setAdaptive(true);
			owner.setHdEnabled(true);
		}
		else
		if (progress == 5)
		{
			owner.setBitrate(30);
			owner.setAdaptive(true);
			owner.setHdEnabled(true);
		}

		owner.qualityLevel = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// lastSeekTime is null while the thumb is being dragged, and holds the release time
		// afterwards.
		owner.lastSeekTime = null;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		owner.lastSeekTime = DateUtils.currentTimeMillis();
	}
}
