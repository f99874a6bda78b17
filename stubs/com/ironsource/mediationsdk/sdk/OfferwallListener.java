// Stand-in for com.ironsource.mediationsdk.sdk.OfferwallListener of the IronSource mediation SDK,
// which no registry reachable for this build serves.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Told about the offerwall's availability, its showing and closing, and the credits it earns.
 */
public interface OfferwallListener {

    void onOfferwallAvailable(boolean available);

    void onOfferwallOpened();

    void onOfferwallShowFailed(IronSourceError error);

    /**
     * Returns true when the app has taken the credits.
     */
    boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);

    void onGetOfferwallCreditsFailed(IronSourceError error);

    void onOfferwallClosed();
}
