/*
 * Shows elapsed recording time as mm:ss while a recording runs and shows a max-time tooltip on the
 * mic button when the countdown ends. Elapsed time is endTime minus the time left on each tick.
 */
package app.chat.photo;

import android.os.CountDownTimer;

import com.erra.dating.app.R;

import it.sephiroth.android.library.tooltip.Tooltip;

import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RecordingCountdownTimer extends CountDownTimer {
    /**
     * The countdown length in milliseconds, used to turn time left into elapsed time.
     */
    public final long endTime;
    public final ChatInputController owner;

    public RecordingCountdownTimer(ChatInputController controller, long startTime, long interval, long endT) {
        super(startTime, interval);
        this.owner = controller;
        endTime = endT;
    }

    @Override
    public void onFinish() {
        try {
            AppUtils.showTooltip(owner.micButton, StringUtils.getString(R.string.recording_maxtime_info), Tooltip.Gravity.LEFT, 4000);
        }catch(Throwable t){
            CrashReporter.instance.report(t, true);
        }
    }

    @Override
    public void onTick(long unitLeftMillis) {
        // Formatting in UTC makes the Date act as a plain duration; e.g. endTime 60000 with 45000
        // left gives 15000 ms, shown as "00:15". Values of an hour or more wrap around.
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date elapsed = new Date(endTime - unitLeftMillis);
        String elapsedTime = formatter.format(elapsed);
        owner.recordTimeText.setText(elapsedTime);
    }
}
