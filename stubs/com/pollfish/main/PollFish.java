// Stand-in for com.pollfish.main.PollFish, the entry point of the Pollfish survey SDK, which no
// registry reachable for this build serves. The survey service is not rebuilt: this stand-in
// starts, reports that no survey is available, and never credits anything.
package com.pollfish.main;

import android.app.Activity;

import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishReceivedSurveyListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.interfaces.PollfishUserRejectedSurveyListener;

/**
 * Survey entry point. There are no surveys in this build: initWith and show both tell the
 * not-available listener of the parameters last given to initWith.
 */
public final class PollFish {

    private static ParamsBuilder params;

    private PollFish() {
    }

    /**
     * Starts the survey service for the user and listeners in params.
     */
    public static void initWith(Activity activity, ParamsBuilder params) {
        PollFish.params = params;
        reportNotAvailable();
    }

    /**
     * Shows the survey that was received; as none is, the user is told there is none.
     */
    public static void show() {
        reportNotAvailable();
    }

    private static void reportNotAvailable() {
        if (params != null && params.surveyNotAvailableListener != null) {
            params.surveyNotAvailableListener.onPollfishSurveyNotAvailable();
        }
    }

    /**
     * The survey settings: the app's key, the user id that rewards go to, the modes, and the
     * listeners told about the survey's life.
     */
    public static final class ParamsBuilder {
        final String apiKey;
        String requestUUID;
        boolean offerWallMode;
        boolean rewardMode;
        boolean releaseMode;
        PollfishReceivedSurveyListener receivedSurveyListener;
        PollfishCompletedSurveyListener completedSurveyListener;
        PollfishSurveyNotAvailableListener surveyNotAvailableListener;
        PollfishUserRejectedSurveyListener userRejectedSurveyListener;
        PollfishUserNotEligibleListener userNotEligibleListener;
        PollfishClosedListener closedListener;
        PollfishOpenedListener openedListener;

        public ParamsBuilder(String apiKey) {
            this.apiKey = apiKey;
        }

        public ParamsBuilder requestUUID(String requestUUID) {
            this.requestUUID = requestUUID;
            return this;
        }

        public ParamsBuilder offerWallMode(boolean offerWallMode) {
            this.offerWallMode = offerWallMode;
            return this;
        }

        public ParamsBuilder rewardMode(boolean rewardMode) {
            this.rewardMode = rewardMode;
            return this;
        }

        public ParamsBuilder releaseMode(boolean releaseMode) {
            this.releaseMode = releaseMode;
            return this;
        }

        public ParamsBuilder pollfishReceivedSurveyListener(PollfishReceivedSurveyListener listener) {
            this.receivedSurveyListener = listener;
            return this;
        }

        public ParamsBuilder pollfishCompletedSurveyListener(PollfishCompletedSurveyListener listener) {
            this.completedSurveyListener = listener;
            return this;
        }

        public ParamsBuilder pollfishSurveyNotAvailableListener(PollfishSurveyNotAvailableListener listener) {
            this.surveyNotAvailableListener = listener;
            return this;
        }

        public ParamsBuilder pollfishUserRejectedSurveyListener(PollfishUserRejectedSurveyListener listener) {
            this.userRejectedSurveyListener = listener;
            return this;
        }

        public ParamsBuilder pollfishUserNotEligibleListener(PollfishUserNotEligibleListener listener) {
            this.userNotEligibleListener = listener;
            return this;
        }

        public ParamsBuilder pollfishClosedListener(PollfishClosedListener listener) {
            this.closedListener = listener;
            return this;
        }

        public ParamsBuilder pollfishOpenedListener(PollfishOpenedListener listener) {
            this.openedListener = listener;
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }
}
