/*
 * Counts down a call, writing the remaining time into session.durationMs and showing it as mm:ss
 * in the NextMatchController title. When time runs out and no match has been made, a broadcaster's
 * session is passed to updateMatch.
 */
package app.broadcast.ui;

import android.os.CountDownTimer;

import app.model.Session;
import app.support.CrashReporter;

public class CallCountdownTimer extends CountDownTimer {
    public final NextMatchController nextMatch;
    public final Session session;

    public CallCountdownTimer(NextMatchController nextMatchController, long millisInFuture, long countDownInterval, Session session) {
        super(millisInFuture, countDownInterval);
        nextMatch = nextMatchController;
        this.session = session;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        try {
            session.durationMs = millisUntilFinished;
            // For example, 125000 ms gives 125 s, so minutes is 2 and seconds is 5, shown as
            // "02:05"; the extra "0" below pads single-digit seconds.
            int seconds = (int) millisUntilFinished / 1000;
            int minutes = seconds / (60);
            seconds -= minutes * 60;
            if (seconds < 10) {
                nextMatch.titleView.setText((minutes < 10 ? "0" : "") + minutes + ":" + "0" + seconds);
            } else {
                nextMatch.titleView.setText((minutes < 10 ? "0" : "") + minutes + ":" + seconds);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    @Override
    public void onFinish() {
        // Only a broadcaster without a match acts on expiry.
        if (!nextMatch.matched && nextMatch.isBroadcaster) {
            nextMatch.updateMatch(session, false, true);
        }
    }
}
