package app.broadcast.ui;

import com.google.android.exoplayer2.analytics.AnalyticsListener;

import app.model.Session;
import app.support.CrashReporter;

/**
 * Listens to the player of one conference participant: while the participant's stream plays,
 * the participant's slot in the conference grid pulses as speaking.
 */
public class ParticipantPlayerListener implements AnalyticsListener {

    public final ConferenceViewController conference;
    public final Session participant;

    public ParticipantPlayerListener(ConferenceViewController conference, Session participant) {
        this.conference = conference;
        this.participant = participant;
    }

    @Override
    public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
        try {
            conference.setParticipantMuted(participant.endTime, isPlaying);
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }
}
